/*
 * Maps each AutoMove constant's ordinal to a fixed case number (ALWAYS 1, FLING_ONLY 2, NEVER 3),
 * so code can switch on those numbers.
 */
package org.alrerio.solitaire;

// Lookup table for switching on the auto-move setting.
class AutoMoveSwitchMap {
  static final int[]
      $SwitchMap$org$alrerio$solitaire$SolitaireView$AutoMove =
      new int[SolitaireView.AutoMove.values().length];

  static {
    // A constant missing at run time throws NoSuchFieldError, which is swallowed, leaving that
    // slot at 0.
    try {
      $SwitchMap$org$alrerio$solitaire$SolitaireView$AutoMove[SolitaireView.AutoMove.ALWAYS
          .ordinal()] = 1;
    } catch (NoSuchFieldError e) {
    }
    try {
      $SwitchMap$org$alrerio$solitaire$SolitaireView$AutoMove[SolitaireView.AutoMove.FLING_ONLY
          .ordinal()] = 2;
    } catch (NoSuchFieldError e) {
    }
    try {
      $SwitchMap$org$alrerio$solitaire$SolitaireView$AutoMove[SolitaireView.AutoMove.NEVER
          .ordinal()] = 3;
    } catch (NoSuchFieldError e) {
    }
  }
}
