package org.alrerio.solitaire.cardanchor;

import java.util.ArrayList;
import java.util.Arrays;

import org.alrerio.solitaire.Card$Rank;

public class SequenceCardAnchor$AceLowCardRankComparator extends SequenceCardAnchor$AbstractCardRankComparator {
    private static final long serialVersionUID = 20130514L;
    
    /**
     * One shared instance serves all callers. Its ranking is fixed at construction and never
     * changed.
     */
    private static SequenceCardAnchor$AceLowCardRankComparator instance = new SequenceCardAnchor$AceLowCardRankComparator();
    
    public SequenceCardAnchor$AceLowCardRankComparator() {
        // The order runs from ACE at position 0 to KING at position 12, so KING is the highest
        // rank and nothing lies below ACE.
        super(new ArrayList<Card$Rank>(Arrays.asList(
                                                     Card$Rank.ACE,
                                                     Card$Rank.TWO,
                                                     Card$Rank.THREE,
                                                     Card$Rank.FOUR,
                                                     Card$Rank.FIVE,
                                                     Card$Rank.SIX,
                                                     Card$Rank.SEVEN,
                                                     Card$Rank.EIGHT,
                                                     Card$Rank.NINE,
                                                     Card$Rank.TEN,
                                                     Card$Rank.JACK,
                                                     Card$Rank.QUEEN,
                                                     Card$Rank.KING)));
    }
    
    public static SequenceCardAnchor$AceLowCardRankComparator getInstance() {
        return instance;
    }
}
