package com.dalmeria.inevent.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalmeria.inevent.FullScreenSinglePhotoActivity;
import com.dalmeria.inevent.PersonActivity;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.Comment;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.helper.TimeHelper;
import com.dalmeria.inevent.service.CommentService;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

import org.greenrobot.eventbus.EventBus;

//responsavel por popular um list view que exibe comentarios
//entao estende BaseAdapter

public class CommentAdapter extends BaseAdapter {
    /**
     * Static, so every instance shares the last inflater created.
     */
    private static LayoutInflater inflater = null; //usado para expandir o layout xml em uma view
    private Activity activity; //activity na qual o layout sera usado
    public List<Comment> data;
    private Person user;
    private GlobalContents globalContents;
    private CommentActionListener listener;

    public CommentAdapter(Activity a, List<Comment> d, CommentActionListener listener) {
        activity = a;
        data=d;
        this.listener = listener;
        inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        user = GlobalContents.getGlobalContents(a).getAuthenticatedUser();

        globalContents = GlobalContents.getGlobalContents(activity);
    }

    /**
     * Swaps in the comment with the same id by removing the old one and appending the new one at
     * the end, so the order changes. The break is needed because changing the list mid-iteration
     * would otherwise throw ConcurrentModificationException. Nothing is notified here.
     */
    public void replace(Comment comment){
        for (Comment c : data){
            if (c.getCommentID() == comment.getCommentID()){
                data.remove(c);
                data.add(comment);
                break;
            }
        }
    }

    //qntd de itens (views) que serao criadas (inflated)
    public int getCount() {
        return data==null ? 0: data.size();
    }

    /**
     * Always returns null. Callers must read comments from data.
     */
    public View getItem(int position) {
        return null;
    }

    public long getItemId(int position) {
        return position;
    }

    //funcao que expande o layout
    public View getView(final int position, View vi, ViewGroup parent) {
        final ViewHolder holder;
        //se a view nao tiver sido expandida ainda
        if(vi==null) {
            vi = inflater.inflate(R.layout.adapter_comment, null); //adapter_comment e o layout a ser expandido
            //encontrar os widgets e associas com variaveis
            //bem interessante pois o viewHolder tem referencias a views que pertencem ao layout
            holder = new ViewHolder();
            holder.commentPersonName=(TextView)vi.findViewById(R.id.commentMemberName);
            holder.commentTime=(TextView)vi.findViewById(R.id.commentTime);
            holder.commentText=(TextView)vi.findViewById(R.id.commentText);
            holder.personImage = (ImageView)vi.findViewById(R.id.image);
            holder.approve = (TextView) vi.findViewById(R.id.approve);
            //finalmente define a tag da view para ser reutilizada (talvez?)
            vi.setTag(holder);
        }
        else
            //se a view ja foi expandida ainda, usar a referencia pelo atributo TAG
            holder=(ViewHolder)vi.getTag();

        // Unapproved comments ("0") show an approve button, but only to admins. The else branch
        // hides it again on recycled rows.
        if (data.get(position).getApproved().equals("0") && user.isAdmin()){
            vi.findViewById(R.id.removeLayout).setVisibility(View.VISIBLE);
            holder.approve.setVisibility(View.VISIBLE);
            holder.approve.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // position is captured when the row is bound. If data changes before the
                    // click, it can point at a different comment.
                    EventBus.getDefault().post(new CommentService.EditComment(globalContents.getAuthenticatedUser(), data.get(position).getCommentID() + "", "approved", "1"));
                }
            });
        } else {
            holder.approve.setVisibility(View.GONE);
        }

        //encontrar o comentario referente a posicao da iteracao
        holder.comment = data.get(position);
        //popular a view com os dados deste comentario
        holder.commentText.setText(holder.comment.getText()); //aposta o texto
        holder.commentPersonName.setText(holder.comment.getName()); //aposta o nome do usuario
        holder.commentPersonName.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Opens the profile only on ACTION_UP and consumes it there. Earlier events return
                // false.
                if (motionEvent.getAction() == MotionEvent.ACTION_UP){
                    Intent intent = new Intent(activity,PersonActivity.class);
                    intent.putExtra("personID", holder.comment.getPersonID());
                    activity.startActivity(intent);
                    return true;
                }
                return false;
            }
        });
        //chamada a uma função que nos retorna corretamente como deve aparecer o tempo
        Calendar date = new GregorianCalendar();
        date.setTime(new Timestamp(holder.comment.getDate() * 1000L));
        date.setTimeZone(TimeZone.getDefault());
        // Seconds are zeroed before the relative time is formatted.
        date.set(Calendar.SECOND, 0);
        holder.commentTime.setText(TimeHelper.fromNow(date.getTime(),activity)); //efetivamente aplica a data do comentario

        // Delete is offered to the author and to admins. The comment is stored as the button's
        // tag, and the dialog reads it from there when confirmed.
        if (holder.comment.getPersonID() == user.getPersonID() || user.isAdmin()){
            vi.findViewById(R.id.removeLayout).setVisibility(View.VISIBLE);
            vi.findViewById(R.id.remove).setVisibility(View.VISIBLE);
            vi.findViewById(R.id.remove).setTag(holder.comment);
            vi.findViewById(R.id.remove).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    new AlertDialog.Builder(v.getContext()).setTitle(R.string.deleteGenericTitle).setMessage(R.string.deleteGenericMessage).setPositiveButton(R.string.buttonYes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            listener.deleteComment((Comment) v.getTag());
                        }
                    }).setNegativeButton(R.string.buttonCancel, null).create().show();
                }
            });
        } else {
            // Hides the whole remove area. This runs after the approve branch, so for admins it
            // may undo the VISIBLE set there.
            vi.findViewById(R.id.removeLayout).setVisibility(View.GONE);
        }

        globalContents.getImageLoader(holder.comment.getImage(), holder.personImage, holder.comment.getName());
        // The photo click is only set when there is an image. A recycled row keeps its old
        // listener otherwise.
        if (!holder.comment.getImage().equals("")) {
            holder.personImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(activity, FullScreenSinglePhotoActivity.class);
                    intent.putExtra("photoUrl",holder.comment.getImage());
                    intent.putExtra("display", true);
                    activity.startActivity(intent);
                }
            });
        }
        vi.setTag(holder);
        return vi;
    }

    //view holder em torn de dar mais otim. Nele estao coisas como imagens, nomes, dados

    public static class ViewHolder{
        public Comment comment;
        public TextView commentPersonName;
        public TextView commentTime;
        public TextView commentText;
        public ImageView personImage;
        public TextView approve;
    }

    public interface CommentActionListener{
        void deleteComment(Comment comment);
    }

}
