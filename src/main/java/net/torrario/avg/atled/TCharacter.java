/*
 * Plain data holder for one message character and its display attributes.
 */
package net.torrario.avg.atled;

class TCharacter {
    char character;
    String excharacter;
    int color;
    int pitch;
    int wait;
    boolean isName;
}
