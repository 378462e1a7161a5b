package com.selroto.webview.tools;

/** Receives the result of a dialog; the signature pads pass the drawn Bitmap. */
public interface DialogListener {
    void refreshActivity(Object object);
}
