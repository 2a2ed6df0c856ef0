package org.alrerio.solitaire;

/**
 * Constant names must match the stored color-scheme preference strings exactly for valueOf.
 */
public enum SolitaireActivity$ColorSchemes {
    NORMAL,
    NIGHT
}
