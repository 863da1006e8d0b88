/*
 * Sets, clears and reads one bit of an int, counting from bit 0; bitWrite(0, 8, true) gives 256,
 * and getBit(256, 8) is true.
 */
package models;

/**
 * Single bits of the int that the frames carry: the control bits that the screens send to the
 * panel, and the state bits that the panel reports back.
 */
public class BitsPacote {

    public int bitWrite(int value, int bit, boolean on) {
        return on ? value | (1 << bit) : value & ~(1 << bit);
    }

    public boolean getBit(int value, int bit) {
        return ((value >> bit) & 1) == 1;
    }
}
