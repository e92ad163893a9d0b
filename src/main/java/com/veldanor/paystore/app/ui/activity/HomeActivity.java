package com.veldanor.paystore.app.ui.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.veldanor.paystore.app.R;
import com.veldanor.paystore.app.model.PrintData;
import com.veldanor.paystore.app.model.Properties;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import timber.log.Timber;

/**
 * The screen that prints: it reconnects the saved printer on resume, opens setup from its scan
 * button, and its print button sends the job that the launching Intent carries.
 */
public class HomeActivity extends BluetoothActivity {

    @Override
    protected Integer getLayoutId() {
        return R.layout.activity_home;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        findViewById(R.id.button_scan).setOnClickListener(this);
        findViewById(R.id.button_print).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.button_print) {
            onPrint();
        } else {
            super.onClick(v);
        }
    }

    /**
     * Extra "data" is a JSON array of PrintData and extra "properties" a JSON Properties; an image
     * Uri in EXTRA_STREAM is printed after them.
     */
    private void onPrint() {
        if (!isBluetoothConnected()) {
            Toast.makeText(this, "Printer is not connected", Toast.LENGTH_SHORT).show();
            return;
        }
        Intent intent = getIntent();
        Gson gson = new Gson();
        Properties properties = gson.fromJson(intent.getStringExtra("properties"), Properties.class);
        List<PrintData> items = gson.fromJson(intent.getStringExtra("data"), new TypeToken<List<PrintData>>() {}.getType());
        if (items != null) {
            for (PrintData item : items) {
                if (item.getText() != null) {
                    onPrintText(item, properties);
                } else if (item.getImage() != null) {
                    onPrintImage(item, properties);
                } else {
                    onPrintWhiteSpace(item);
                }
            }
        }
        Uri stream = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        if (stream != null) {
            try (InputStream in = getContentResolver().openInputStream(stream)) {
                Bitmap bitmap = BitmapFactory.decodeStream(in);
                if (bitmap != null) onPrintBitmap(bitmap, true, true);
            } catch (IOException e) {
                Timber.e(e, "Unable to read %s", stream);
            }
        }
    }
}
