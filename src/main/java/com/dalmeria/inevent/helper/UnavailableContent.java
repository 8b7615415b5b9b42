package com.dalmeria.inevent.helper;

/**
 * Handler of a screen's unavailable-content state (ToolbarActivity.unavailableContentHandler).
 */
public class UnavailableContent {
}
