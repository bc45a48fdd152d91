package com.syvavex.base.game;

/**
 * The button a status message carries: a message names its button in square brackets, as in "Take the upcard or
 * [Pass].", and the status line shows that word on the button and the rest on its main line.
 */
public enum ButtonType {
    CONTINUE("Continue"), NEWGAME("New game"), START("Start"), UNDO("Undo"), SHOW("Show"), CONFIRM("Confirm"),
    SCORE("Score"), PASS("Pass"), INVITE("Invite"), CANCEL("Cancel"), KNOCK("Knock");

    public final String text;

    ButtonType(String text) {
        this.text = text;
    }

    private String marker() {
        return "[" + text + "]";
    }

    /** The button the message names, or null. */
    public static ButtonType buttonTypeForMessage(CharSequence message) {
        if (message == null) return null;
        for (ButtonType type : values()) if (message.toString().contains(type.marker())) return type;
        return null;
    }

    public CharSequence messageWithoutButton(CharSequence message) {
        return message.toString().replace(marker(), text).trim();
    }
}
