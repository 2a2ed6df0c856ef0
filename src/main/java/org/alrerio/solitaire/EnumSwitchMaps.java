/*
 * Builds two tables mapping the ordinals of CardStyles and ColorSchemes constants to fixed case
 * numbers, NORMAL to 1 and LARGE or NIGHT to 2, so code can switch on those settings.
 */
package org.alrerio.solitaire;

/** Lookup tables for switching on the card style and color scheme enums. */
class EnumSwitchMaps {
  static final int[]
      $SwitchMap$org$alrerio$solitaire$SolitaireActivity$CardStyles =
      new int[SolitaireActivity.CardStyles.values().length];
  static final int[]
      $SwitchMap$org$alrerio$solitaire$SolitaireActivity$ColorSchemes;

  static {
    // If a constant is missing at run time, NoSuchFieldError is caught and its slot keeps 0, a
    // value no listed constant maps to.
    try {
      $SwitchMap$org$alrerio$solitaire$SolitaireActivity$CardStyles[SolitaireActivity.CardStyles.NORMAL
          .ordinal()] = 1;
    } catch (NoSuchFieldError e) {
    }
    try {
      $SwitchMap$org$alrerio$solitaire$SolitaireActivity$CardStyles[SolitaireActivity.CardStyles.LARGE
          .ordinal()] = 2;
    } catch (NoSuchFieldError e) {
    }
    // A blank static final, so it must be assigned exactly once in this block.
    $SwitchMap$org$alrerio$solitaire$SolitaireActivity$ColorSchemes =
        new int[SolitaireActivity.ColorSchemes.values().length];
    try {
      $SwitchMap$org$alrerio$solitaire$SolitaireActivity$ColorSchemes[SolitaireActivity.ColorSchemes.NORMAL
          .ordinal()] = 1;
    } catch (NoSuchFieldError e) {
    }
    try {
      $SwitchMap$org$alrerio$solitaire$SolitaireActivity$ColorSchemes[SolitaireActivity.ColorSchemes.NIGHT
          .ordinal()] = 2;
    } catch (NoSuchFieldError e) {
    }
  }
}
