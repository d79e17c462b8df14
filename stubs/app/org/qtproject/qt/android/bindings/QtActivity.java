package org.qtproject.qt.android.bindings;

import android.app.Activity;

/**
 * Stand-in for Qt's Android activity, which no registry serves and whose native libraries can't
 * run here: a plain Activity.
 */
public class QtActivity extends Activity {}
