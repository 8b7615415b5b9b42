package com.dalmeria.inevent;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;

import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.helper.LabelBuilder;
import com.google.zxing.WriterException;

/**
 * One picture on the whole screen (extra "photoUrl"); with "forQrCode" the extra is the text of a
 * QR code, which is drawn. A tap closes it.
 */
public class FullScreenSinglePhotoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_full_screen_photo);
        ImageView image = findViewById(R.id.image);
        String photoUrl = getIntent().getStringExtra("photoUrl");

        // With "forQrCode", the "photoUrl" text is encoded into a QR code and drawn, not loaded.
        if (getIntent().getBooleanExtra("forQrCode", false)) {
            try {
                image.setImageBitmap(LabelBuilder.buildStandaloneQrCode(photoUrl));
            } catch (WriterException e) {
                // If encoding fails the image stays empty, and a tap still closes the screen.
                e.printStackTrace();
            }
        } else {
            // The URL is loaded by the shared loader, which is given default_picture.
            GlobalContents.getGlobalContents(this).getImageLoader(photoUrl, image, R.drawable.default_picture);
        }

        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
