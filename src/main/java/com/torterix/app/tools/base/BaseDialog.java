/*
 * Base for bottom-sheet dialogs built on Material's BottomSheetDialog. The constructor asks the
 * subclass for its content view and then creates the dialog and its BottomSheetBehavior. show()
 * opens the dialog, applies the stored state and then calls the subclass's init(). The fluent
 * setters store a value, and most of them push every stored setting to the dialog again. The
 * shared callback closes the dialog when the sheet is collapsed or hidden, unless locked pins it
 * open.
 */
package com.torterix.app.tools.base;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import androidx.annotation.NonNull;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.util.Objects;

public abstract class BaseDialog {
    private BottomSheetDialog bottomSheetDialog;
    private BottomSheetBehavior bottomSheetBehavior;
    private View view;
    private Context context;
    /**
     * Expanded unless the two-argument constructor supplies another state; show() applies it each
     * time.
     */
    private int state = BottomSheetBehavior.STATE_EXPANDED;
    /**
     * Peek height in pixels, applied through setPeekHeight.
     */
    private int peekHeight = 800;
    /**
     * When false, the dialog ignores back and outside touches, and the sheet cannot be swiped away
     * because it is not hideable.
     */
    private boolean cancelable = false;
    private boolean hideWhenCollapse = true;
    /**
     * A colour int of 0 is fully transparent, so by default the sheet container shows no
     * background.
     */
    private int backgroundColor = 0;
    private boolean locked;

    public BaseDialog(@NonNull Context context, int state) {
        this.context = context;
        this.state = state;
        configure();
    }

    public BaseDialog(@NonNull Context context) {
        this.context = context;
        configure();
    }

    /**
     * Field initialisers run before any constructor body, so this callback already exists when
     * configure() registers it.
     */
    private BottomSheetBehavior.BottomSheetCallback bottomSheetCallback = new BottomSheetBehavior.BottomSheetCallback() {
        @Override
        public void onStateChanged(@NonNull View bottomSheet, int newState) {
            // A locked sheet snaps back to expanded as soon as a drag starts. Returning early also
            // skips the hide checks below, so a locked sheet is never closed from here.
            if (locked) {
                if (newState == BottomSheetBehavior.STATE_DRAGGING) {
                    bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                }
                return;
            }
            // With hideWhenCollapse true (the default), dragging down to the peek height closes
            // the whole dialog.
            if (newState == BottomSheetBehavior.STATE_COLLAPSED && hideWhenCollapse)
                hide();
            if (newState == BottomSheetBehavior.STATE_HIDDEN)
                hide();
            Log.e("TAG", "onStateChanged: " + state);
        }

        @Override
        public void onSlide(@NonNull View bottomSheet, float slideOffset) {
            Log.e("TAG", "onSlide: " + state + " " + slideOffset);
            // Material reports -1 when the sheet has slid to its fully hidden position.
            if (slideOffset == -1)
                bottomSheetDialog.dismiss();
        }
    };

    /**
     * Re-pushes every stored setting, so the order in which setters are called does not matter. It
     * relies on configure() having built the view, dialog and behavior.
     */
    private void configureUI() {
        bottomSheetBehavior.setPeekHeight(peekHeight);
        bottomSheetBehavior.setState(state);
        bottomSheetDialog.setCancelable(cancelable);
        bottomSheetBehavior.setHideable(cancelable);
        ((View) view.getParent()).setBackgroundColor(backgroundColor);
        // If there is no window, requireNonNull throws; the error is printed and the other
        // settings stay applied.
        try {
            Objects.requireNonNull(bottomSheetDialog.getWindow()).addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void configure() {
        // With no context nothing is built, and the dialog fields remain null.
        if (context == null) {//We Should Get Context first;
            return;
        }
        // This runs inside the base constructor, before the subclass's own field initialisers, so
        // onCreateView cannot rely on subclass fields.
        view = onCreateView(LayoutInflater.from(context));
        bottomSheetDialog = new BottomSheetDialog(context);
        bottomSheetDialog.setContentView(view);

        // This must follow setContentView, because only then does the view have the parent that
        // carries a behavior.
        bottomSheetBehavior = BottomSheetBehavior.from((View) view.getParent());

        bottomSheetDialog.setCancelable(cancelable);
        bottomSheetBehavior.setHideable(cancelable);

        bottomSheetBehavior.setBottomSheetCallback(bottomSheetCallback);
        Objects.requireNonNull(bottomSheetDialog.getWindow()).setDimAmount(0.5f);

    }

    /**
     * init() runs on every show, after the state is applied, so subclasses may see it called more
     * than once.
     */
    public void show() {
        bottomSheetDialog.show();
        bottomSheetBehavior.setState(state);
        init();
    }

    public void hide() {
        bottomSheetDialog.hide();
        bottomSheetDialog.dismiss();
    }

    protected abstract View onCreateView(LayoutInflater inflater);

    public abstract void init();

    public View getView() {
        return view;
    }

    public Context getContext() {
        return context;
    }

    public BaseDialog setState(int state) {
        this.state = state;
        configureUI();
        return this;
    }

    /**
     * No reapply is needed here, because the callback reads locked each time the state changes.
     */
    public BaseDialog setLock(boolean lock) {
        this.locked = lock;
        return this;
    }

    public BaseDialog setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
        configureUI();
        return this;
    }

    /**
     * The callback also reads this value directly, so no reapply is needed.
     */
    public BaseDialog setHideWhenCollapse(boolean hideWhenCollapse) {
        this.hideWhenCollapse = hideWhenCollapse;
        return this;
    }

    public BaseDialog setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
        configureUI();
        return this;
    }

    public BaseDialog setPeekHeight(int peekHeight) {
        this.peekHeight = peekHeight;
        configureUI();
        return this;
    }

    /**
     * Uses the given view's window token; a flags value of 0 requests a plain hide.
     */
    protected void hideKeyboard(View view) {
        InputMethodManager inputMethodManager =
                (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);

        if (inputMethodManager != null) {
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

}
