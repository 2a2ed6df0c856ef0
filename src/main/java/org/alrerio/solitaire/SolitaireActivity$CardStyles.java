package org.alrerio.solitaire;

/**
 * Constant names must match the stored card-style preference strings exactly, since valueOf parses
 * them.
 */
public enum SolitaireActivity$CardStyles {
    NORMAL,
    LARGE
}
