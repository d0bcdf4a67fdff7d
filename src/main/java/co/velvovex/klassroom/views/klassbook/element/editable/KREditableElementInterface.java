/*
 * Defines what a klassbook element view must offer for editing: entering and leaving edit mode,
 * building and setting up the bottom options sheet for a gesture State, and starting and receiving
 * drags.
 */
package co.velvovex.klassroom.views.klassbook.element.editable;

import android.view.DragEvent;
import android.view.View;

import co.velvovex.klassroom.views.DialogFragmentFromBottom;

import com.alexvasilkov.gestures.State;

/**
 * Interface to control KR klassbook elements
 */

public interface KREditableElementInterface {

    void onEnterEditModeClicked();

    void onExitEditModeClicked();

    DialogFragmentFromBottom onOptionsCreateClicked(State state);

    void setOnOptionsInitialized(View balloonLayout, DialogFragmentFromBottom fragment);

    void onDragStarted(View view);

    void onDragDrop(DragEvent dragEvent);
}
