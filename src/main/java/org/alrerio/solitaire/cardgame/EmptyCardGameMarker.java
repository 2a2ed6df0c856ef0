/*
 * An empty package-private class with no fields, constructors or methods of its own.
 */
package org.alrerio.solitaire.cardgame;

class EmptyCardGameMarker {

}
