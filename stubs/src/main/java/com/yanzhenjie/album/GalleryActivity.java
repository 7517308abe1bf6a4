// Stand-in for the Album 1.x gallery preview: shows the checked image at the current position and a
// confirm button that returns the checked list as the result (Album.KEY_PATHS).
package com.yanzhenjie.album;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.File;
import java.util.ArrayList;

public class GalleryActivity extends Activity {
    /** Extra: the position of the image shown first. */
    static final String KEY_POSITION = "album_position";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final ArrayList<String> checked = getIntent().getStringArrayListExtra(Album.KEY_PATHS);
        int position = getIntent().getIntExtra(KEY_POSITION, 0);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        ImageView image = new ImageView(this);
        if (position < checked.size()) image.setImageURI(Uri.fromFile(new File(checked.get(position))));
        layout.addView(image, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        Button confirm = new Button(this);
        confirm.setId(android.R.id.button1);
        confirm.setText("确定");
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_OK, new Intent().putStringArrayListExtra(Album.KEY_PATHS, checked));
                finish();
            }
        });
        layout.addView(confirm);
        setContentView(layout);
    }
}
