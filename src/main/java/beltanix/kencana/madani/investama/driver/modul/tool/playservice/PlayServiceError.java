package beltanix.kencana.madani.investama.driver.modul.tool.playservice;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.TextView;

import beltanix.kencana.madani.investama.driver.R;

/**
 * Tells whether Google Play services must be updated ("update") or installed ("download"), as
 * the "playservice_status" extra says, and opens its store page.
 */
public class PlayServiceError extends Activity implements View.OnClickListener {

    TextView tv_information;

    Intent intent;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.playservice_error);

        intent = getIntent();
        tv_information = findViewById(R.id.tv_information);
        // Callers send only "update" or "download"; anything but "update" is told as download.
        if ("update".equals(intent.getStringExtra("playservice_status"))) {
            tv_information.setText("Google Play services perlu diperbarui");
        } else {
            tv_information.setText("Google Play services belum terpasang, silakan unduh");
        }

        findViewById(R.id.btn_open).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.gms")));
    }
}
