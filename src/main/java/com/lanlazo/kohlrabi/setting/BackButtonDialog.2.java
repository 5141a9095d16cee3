package com.lanlazo.kohlrabi.setting;

/**
 * Marker type with no methods; ClearPrivateDialog only keeps a reference.
 */
public interface BackButtonDialog {
   
}
