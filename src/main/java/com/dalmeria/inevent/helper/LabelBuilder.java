/*
 * Turns a Person into a printable label image: createViewData picks and formats the title,
 * subtitle and extra text from the EventPrinter's field settings, buildView inflates a layout and
 * fills it with that text and a ZXing QR code, and buildFromView renders the view to a bitmap
 * stored as an app-private file. Mode decodes the printer's type string into four digits, and the
 * first of them (the qrcode value, 0 to 8) indexes the tables in Measurements, so the layout, QR
 * size and bitmap size come from one row. buildView and loadBitmapFromView each build their own
 * Mode from the shared eventPrinter, which keeps the view's layout height and the rendered
 * bitmap's height in step.
 */
package com.dalmeria.inevent.helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.EventPrinter;
import com.dalmeria.inevent.content.Person;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public class LabelBuilder {

    /**
     * Printer settings read by every step; build is the only method that replaces a null value
     * with EventPrinter.placeholder(), so the other public methods need it set before they are
     * called.
     */
    private EventPrinter eventPrinter;

    public LabelBuilder(EventPrinter eventPrinter) {
        this.eventPrinter = eventPrinter;
    }

    /**
     * Calls createViewData, buildView and buildFromView in that order; buildView reads only the
     * ViewData, so the text must be chosen first, and the file step needs the finished view.
     */
    public File build(Context context, Person person) {
        if (eventPrinter == null) {
            eventPrinter = EventPrinter.placeholder();
        }

        ViewData data = createViewData(person);
        View view = buildView(context, data);
        // Returns null if writing the file fails, and also when buildView returned null after a
        // QR encoding error.
        return view == null ? null : buildFromView(context, view);
    }

    public File buildFromView(Context context, View view) {
        File file = null;
        try {
            // MODE_PRIVATE reuses the same file name on each call, so every call replaces the
            // previously written label.
            FileOutputStream fos = context.openFileOutput("label.jpg", Context.MODE_PRIVATE);
            // The bitmap is sized from the printer's Mode, not from the view, so the view is laid
            // out to those dimensions whatever it was built with.
            Bitmap bitmap = loadBitmapFromView(view);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.close();
            // Resolves the same name in the app's files directory; file stays null if any step
            // above threw an IOException.
            file = context.getFileStreamPath("label.jpg");
        } catch (IOException e) {
            e.printStackTrace();
        }
        return file;
    }

    public ViewData createViewData(Person person) {
        ViewData data = new ViewData();

        // The QR payload is copied as is; only the three text fields get the transformations
        // below.
        data.qrcode = person.getQrCode();

        // Each switch maps a configured field name to a Person getter. For the title, any other
        // value containing "feedback" uses the feedback title and everything else falls back to
        // the name, so "ticketName" here yields the name.
        switch (eventPrinter.getTitleField()) {
            case "name":
                data.title = person.getName();
                break;
            case "role":
                data.title = person.getRole();
                break;
            case "company":
                data.title = person.getCompany();
                break;
            case "headline":
                data.title = person.getHeadline();
                break;
            default:
                if (eventPrinter.getTitleField().contains("feedback"))
                    data.title = person.getFeedbackTitle();
                else
                    data.title = person.getName();
        }
        // The subtitle also accepts the ticket fields, and its fallback is the headline rather
        // than the name: a subtitle field of "headline" lands in the default branch and returns
        // getHeadline().
        switch (eventPrinter.getSubtitleField()) {
            case "name":
                data.subtitle = person.getName();
                break;
            case "role":
                data.subtitle = person.getRole();
                break;
            case "company":
                data.subtitle = person.getCompany();
                break;
            case "ticketName":
                data.subtitle = person.getTicketName();
                break;
            case "ticketEntrance":
                data.subtitle = person.getTicketEntrance();
                break;
            default:
                if (eventPrinter.getSubtitleField().contains("feedback"))
                    data.subtitle = person.getFeedbackSubtitle();
                else
                    data.subtitle = person.getHeadline();
        }
        // Same mapping as the subtitle, except that a value containing "feedback" selects
        // getFeedbackExtra().
        switch (eventPrinter.getExtraField()) {
            case "name":
                data.extra = person.getName();
                break;
            case "role":
                data.extra = person.getRole();
                break;
            case "company":
                data.extra = person.getCompany();
                break;
            case "ticketName":
                data.extra = person.getTicketName();
                break;
            case "ticketEntrance":
                data.extra = person.getTicketEntrance();
                break;
            default:
                if (eventPrinter.getExtraField().contains("feedback"))
                    data.extra = person.getFeedbackExtra();
                else
                    data.extra = person.getHeadline();
        }

        // Transformações
        if (eventPrinter.isCapslock()) {
            // Upper-casing runs before padding, and each of the three values must be non-null
            // here.
            data.title = data.title.toUpperCase();
            data.subtitle = data.subtitle.toUpperCase();
            data.extra = data.extra.toUpperCase();
        }
        // One space is added on each side. buildView still treats a blank field as empty because
        // it trims before comparing, but the padding counts toward reduce's limits: a 39-letter
        // name becomes 41 characters and is shortened against the title limit of 40.
        data.title = " " + data.title + " ";
        data.subtitle = " " + data.subtitle + " ";
        data.extra = " " + data.extra + " ";

        return data;
    }

    public View buildView(Context context, ViewData data) {
        // The type feeds Mode, which chooses the layout and QR placement; align is only compared
        // with "left" and "right", and any other value keeps the layout's own gravity.
        String printer = eventPrinter.getType();
        String align = eventPrinter.getAlign();

        // Criando modo
        Mode mode = new Mode(printer);

        // Inflando layout
        View parent = LayoutInflater.from(context).inflate(Measurements.getLayoutForQrCodeValue(mode.qrcode), null, false);
        // Assigned only when extra text is shown without a QR code, to enlarge the root layout.
        View stub;
        ImageView qr = null;
        // The qrcode digit picks one of two opposite QR slots and hides the other: 1 and 2 use top
        // and bottom of label_with_qr, 3 and 4 left and right of the small layout, 5 and 6 top and
        // bottom of the horizontal layout, 7 and 8 right and left of the vertical one. For 0 no
        // slot is touched and qr stays null.
        if (mode.qrcode != 0) {
            if (mode.qrcode == 1) {
                qr = (ImageView) parent.findViewById(R.id.qrCodeTop);
                parent.findViewById(R.id.qrCodeBottom).setVisibility(View.GONE);
            } else if (mode.qrcode == 2) {
                qr = (ImageView) parent.findViewById(R.id.qrCodeBottom);
                parent.findViewById(R.id.qrCodeTop).setVisibility(View.GONE);
            } else if (mode.qrcode == 3) {
                qr = (ImageView) parent.findViewById(R.id.qrCodeLeft);
                parent.findViewById(R.id.qrCodeRight).setVisibility(View.GONE);
            } else if (mode.qrcode == 4) {
                qr = (ImageView) parent.findViewById(R.id.qrCodeRight);
                parent.findViewById(R.id.qrCodeLeft).setVisibility(View.GONE);
            } else if (mode.qrcode == 5) {
                qr = (ImageView) parent.findViewById(R.id.qrCodeTop);
                parent.findViewById(R.id.qrCodeBottom).setVisibility(View.GONE);
            } else if (mode.qrcode == 6) {
                qr = (ImageView) parent.findViewById(R.id.qrCodeBottom);
                parent.findViewById(R.id.qrCodeTop).setVisibility(View.GONE);
            } else if (mode.qrcode == 7) {
                qr = (ImageView) parent.findViewById(R.id.qrCodeRight);
                parent.findViewById(R.id.qrCodeLeft).setVisibility(View.GONE);
            } else if (mode.qrcode == 8) {
                qr = (ImageView) parent.findViewById(R.id.qrCodeLeft);
                parent.findViewById(R.id.qrCodeRight).setVisibility(View.GONE);
            }
        }
        TextView title = (TextView) parent.findViewById(R.id.title);
        TextView subtitle = (TextView) parent.findViewById(R.id.subtitle);
        TextView extra = (TextView) parent.findViewById(R.id.extra);

        // Adicionando texto ou um "-" nos espaços vazios
        String text;
        text = data.title;
        // Null or blank values, including a field that is only the two padding spaces, are shown
        // as "-".
        if (text == null || text.trim().equals("")) text = "-";
        // The title is limited to 40 characters and the two lower lines to 50, with the padding
        // spaces counted.
        text = reduce(text, 40);
        title.setText(text);

        text = data.subtitle;
        if (text == null || text.trim().equals("")) text = "-";
        text = reduce(text, 50);
        subtitle.setText(text);

        text = data.extra;
        if (text == null || text.trim().equals("")) text = "-";
        text = reduce(text, 50);
        extra.setText(text);

        //Gerando QR Code
        if (mode.qrcode != 0 && qr != null) {
            qr.setVisibility(View.VISIBLE);
            try {
                int size = Measurements.getQrSizeForQrCodeValue(mode.qrcode);
                Bitmap bitmap = encodeAsBitmap(data.qrcode, BarcodeFormat.QR_CODE, size, size);
                qr.setImageBitmap(bitmap);
            } catch (WriterException e) {
                e.printStackTrace();
                // An encoding failure discards the whole view, and build then returns null without
                // writing a file.
                return null;
            }
        }

        // Alinhamento de texto
        if (align.equals("left")) {
            title.setGravity(Gravity.START);
            subtitle.setGravity(Gravity.START);
            extra.setGravity(Gravity.START);
        } else if (align.equals("right")) {
            title.setGravity(Gravity.END);
            subtitle.setGravity(Gravity.END);
            extra.setGravity(Gravity.END);
        }

        //Removendo campos vazios conforme modo de impressão
        if (mode.subtitle == 0) subtitle.setVisibility(View.GONE);
        if (mode.extra == 0) {
            extra.setVisibility(View.GONE);
        } else if (mode.qrcode == 0){
            stub = parent.findViewById(R.id.layout);
            stub.getLayoutParams().height = Measurements.getHeightForQrCodeValue(3);
        }

        return parent;
    }

    /**
     * Shortens text by cutting the last word that is longer than one letter down to its initial,
     * one word per pass. For example, "Ana Maria Souza" with a limit of 12 becomes "Ana Maria S",
     * which is 11 characters. If every word is already a single letter and the text is still too
     * long, the text is cut to maxSize.
     */
    private String reduce(String value, int maxSize) {
        // Each pass shortens one word and rejoins, repeating until the text fits. Splitting a
        // padded value such as " Ana Maria " gives a leading empty string, which is skipped
        // because its length is 0.
        while (value.length() > maxSize) {
            List<String> names = Arrays.asList(value.split(" "));
            // Reversing lets the forward loop reach the last long word first; the second reverse
            // restores the original order.
            Collections.reverse(names);
            for (int i = 0; i < names.size(); i++) {
                String name = names.get(i);
                if (name.length() > 1) {
                    name = name.substring(0, 1);
                    names.set(i, name);
                    break;
                }
                // This check comes after the shortening branch, so a long final word is still
                // abbreviated; the hard cut happens only when no word is longer than one
                // character.
                if (i == names.size() - 1) return value.substring(0, maxSize);
            }
            Collections.reverse(names);
            value = TextUtils.join(" ", names);
        }
        return value;
    }

    public Bitmap loadBitmapFromView(View v) {
        // Recomputes Mode from the current printer instead of reading it from the view, so the
        // view must have been built with the same printer type.
        Mode mode = new Mode(eventPrinter.getType());
        int width = Measurements.getWidthForQrCodeValue(mode.qrcode);
        int height = Measurements.getHeightForQrCodeValue(mode.qrcode);

        if (mode.extra != 0 && mode.qrcode == 0) {
            height = Measurements.getHeightForQrCodeValue(3);
        }

        // The label's pixel sizes are exact MeasureSpecs.
        v.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));

        // ARGB_8888 bitmap of the row's width and height, e.g. 1542x1350 for qrcode 1 or 2.
        Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);

        v.layout(0, 0, width, height);
        v.draw(c);

        return b;
    }

    /**
     * Returns null for null contents or for a format the writer rejects with
     * IllegalArgumentException; other encoding errors reach the caller as WriterException.
     */
    private static Bitmap encodeAsBitmap(String contents, BarcodeFormat format, int img_width, int img_height) throws WriterException {
        String contentsToEncode = contents;
        if (contentsToEncode == null) {
            return null;
        }
        Map<EncodeHintType,Object> hints = null;
        // Hints are passed only when a character beyond Latin-1 is present; otherwise the writer
        // uses its default character set.
        String encoding = guessAppropriateEncoding(contentsToEncode);
        if (encoding != null) {
            hints = new EnumMap<>(EncodeHintType.class);
            hints.put(EncodeHintType.CHARACTER_SET, encoding);
        }
        MultiFormatWriter writer = new MultiFormatWriter();
        BitMatrix result;
        try {
            result = writer.encode(contentsToEncode, format, img_width, img_height, hints);
        } catch (IllegalArgumentException iae) {
            // Unsupported format
            return null;
        }
        // The matrix size is read back from the result, since it can differ from the requested
        // size.
        int width = result.getWidth();
        int height = result.getHeight();
        // Row-major pixels, black for set modules and white for the rest: with width 800, module
        // (3, 2) goes to index 2*800+3 = 1603.
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            int offset = y * width;
            for (int x = 0; x < width; x++) {
                pixels[offset + x] = result.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }

    /**
     * Returns "UTF-8" as soon as any character is above 0xFF, such as a CJK character; an accented
     * letter like é (0xE9) does not qualify, so text made only of such letters yields null.
     */
    private static String guessAppropriateEncoding(CharSequence contents) {
        for (int i = 0; i < contents.length(); i++) {
            if (contents.charAt(i) > 0xFF) {
                return "UTF-8";
            }
        }
        return null;
    }

    /**
     * 800-pixel square by default, the same size as the large QR rows in Measurements.
     */
    public static Bitmap buildStandaloneQrCode(String content) throws WriterException {
        return encodeAsBitmap(content, BarcodeFormat.QR_CODE, 800, 800);
    }

    public static Bitmap buildStandaloneQrCode(String content, int size) throws WriterException {
        return encodeAsBitmap(content, BarcodeFormat.QR_CODE, size, size);
    }

    /**
     * Printer type decoded as four digits in the order qrcode, title, subtitle, extra; buildView
     * reads qrcode, subtitle and extra, so "3100" means the small layout with the QR on the left
     * and the subtitle and extra lines hidden.
     */
    public static class Mode {
        public int title;
        public int subtitle;
        public int extra;
        public int qrcode;

        public Mode(String printer) {
            if(printer.length() >= 4) {
                qrcode = Character.getNumericValue(printer.charAt(0));
                title = Character.getNumericValue(printer.charAt(1));
                subtitle = Character.getNumericValue(printer.charAt(2));
                extra = Character.getNumericValue(printer.charAt(3));
            } else {
                // Types shorter than four characters fall back to a QR at the bottom of
                // label_with_qr with all three lines shown.
                qrcode = 2;
                title = 1;
                subtitle = 1;
                extra = 1;
            }
        }
    }

    /**
     * Text and QR payload chosen by createViewData for buildView; the three text fields arrive
     * already padded.
     */
    public static class ViewData{
        public String title;
        public String subtitle;
        public String extra;
        public String qrcode;
    }

    /**
     * Parallel tables indexed by the qrcode digit, so each must keep nine entries in the same
     * order as the layouts list. width and height are the rendered bitmap size in pixels, and
     * qrSize is the QR bitmap's side, 0 in the row that draws no QR.
     */
    public static class Measurements {

        private static int[] layouts = new int[] {
                R.layout.label_without_qr, // 0
                R.layout.label_with_qr, // 1
                R.layout.label_with_qr, // 2
                R.layout.label_with_qr_small, // 3
                R.layout.label_with_qr_small, // 4
                R.layout.label_with_qr_horizontal, // 5
                R.layout.label_with_qr_horizontal, // 6
                R.layout.label_with_qr_vertical, // 7
                R.layout.label_with_qr_vertical // 8
        };

        private static int qrSize[] = new int[] {0,800,800,500,500,800,800,800,800};

        private static int width[] = new int[] {1542,1542,1542,1542,1542,1610,1610,1610,1610};
        private static int height[] = new int[] {400,1350,1350,500,500,1064,1064,1064,1064};

        private static int real_width[] = new int[] {62,62,62,62,62,62,62,62,62};
        private static int real_height[] = new int[] {20,55,55,28,28,82,82,82,82};

        public static int getLayoutForQrCodeValue(int qrcode) {
            return layouts[qrcode];
        }

        public static int getQrSizeForQrCodeValue(int qrcode) {
            return qrSize[qrcode];
        }

        public static int getWidthForQrCodeValue(int qrcode) {
            return width[qrcode];
        }

        public static int getHeightForQrCodeValue(int qrcode) {
            return height[qrcode];
        }

        public static int getRealWidthForQrCodeValue(int qrcode) {
            return real_width[qrcode];
        }

        public static int getRealHeightForQrCodeValue(int qrcode) {
            return real_height[qrcode];
        }

    }

}
