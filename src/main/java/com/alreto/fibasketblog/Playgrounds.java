package com.alreto.fibasketblog;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * The playgrounds screen, opened from the drawer's "Playground" item.
 */
public class Playgrounds extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_playgrounds);
    }
}
