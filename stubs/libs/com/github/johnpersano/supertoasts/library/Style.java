// Stand-in for SuperToasts 2.x (com.github.johnpersano:supertoasts, only 1.x is served): the look of a toast,
// as set through SuperActivityToast.
package com.github.johnpersano.supertoasts.library;

import android.graphics.Color;

public class Style {
    int color = Color.DKGRAY;
    int duration = 2000;
    int frame;
}
