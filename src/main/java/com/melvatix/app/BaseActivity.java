/*
 * Empty abstract base over AppCompatActivity that adds no behavior of its own.
 */
package com.melvatix.app;

import androidx.appcompat.app.AppCompatActivity;

public abstract class BaseActivity extends AppCompatActivity {
}
