/*
 * Entry screen with two buttons: one starts HomeworkCorrectActivity and the other starts
 * HomeworkActivity. The toolbar back text finishes this activity.
 */
package com.example.thinkpad.jlhsapp;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ralvitec.common.JlhsApp;

public class HomeworkEntryActivity extends AppCompatActivity {

    HomeworkEntryActivity selfActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_homework_entry);
        // Kept so the anonymous back-click listener can call finish on this activity.
        selfActivity = this;
        JlhsApp.addActivity(this);
        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setSupportActionBar(toolbar);
        //将工具栏的搴窗口的标题由字符串资源的内容替代
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        TextView textViewTitle = (TextView) findViewById(R.id.toolbar_title);
        textViewTitle.setText(R.string.app_name);
        TextView textViewBack = (TextView)findViewById(R.id.toolbar_back);
        textViewBack.setText("<返回");

        //设置toolbar执行函数
        textViewBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selfActivity.finish();
            }
        });

        final Button btnCorrectHomework = (Button)findViewById(R.id.btnCorrectHomework);
        final Button btnCommitHomework = (Button)findViewById(R.id.btnCommitHomework);
        btnCorrectHomework.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts with no extras, unlike the list screens that read homeworkID from their
                // Intent.
                Intent intent = new Intent(getApplicationContext(), HomeworkCorrectActivity.class);
                startActivity(intent);
            }
        });

        btnCommitHomework.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Also starts with no extras; this activity passes no IDs onward.
                Intent intent = new Intent(getApplicationContext(), HomeworkActivity.class);
                startActivity(intent);
            }
        });
    }
}
