package beltanix.kencana.madani.investama.driver;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import beltanix.kencana.madani.investama.driver.modul.database.DatabaseHelper;

/**
 * Shows the id and email of the locally stored account and leads to Password_Change and
 * Working_Changed.
 */
public class Profile extends AppCompatActivity implements View.OnClickListener {

    DatabaseHelper databaseHelper;

    Cursor cursor_account;

    TextView tv_id, tv_email;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.profile);

        //inisialiasi database
        databaseHelper = new DatabaseHelper(this);
        // As on the other drawer screens, the account table is assumed to hold a row; columns 0
        // and 1 of the first row are the id and the email.
        cursor_account = databaseHelper.getReadableDatabase().rawQuery("SELECT * FROM `account`", null);
        cursor_account.moveToPosition(0);

        tv_id = findViewById(R.id.tv_id);
        tv_email = findViewById(R.id.tv_email);
        tv_id.setText(cursor_account.getString(0));
        tv_email.setText(cursor_account.getString(1));

        findViewById(R.id.btn_password_change).setOnClickListener(this);
        findViewById(R.id.btn_working_change).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.btn_password_change:
                startActivity(new Intent(this, Password_Change.class));
                break;

            case R.id.btn_working_change:
                startActivity(new Intent(this, Working_Changed.class));
                break;
        }
    }
}
