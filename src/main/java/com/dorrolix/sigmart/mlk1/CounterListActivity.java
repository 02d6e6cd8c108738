package com.dorrolix.sigmart.mlk1;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Named by the home screen's switch; no home item leads to it yet.
 */
public class CounterListActivity extends AppCompatActivity {
}
