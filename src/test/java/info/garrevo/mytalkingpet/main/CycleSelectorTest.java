/*
 * Checks that a CycleSelector steps from no selection through each texture value in order and then
 * back to none, with 0 as the value and -1 as the extra whenever nothing is selected.
 */
package info.garrevo.mytalkingpet.main;

import static org.junit.Assert.assertEquals;

import info.garrevo.mytalkingpet.ndk.MTPJNILib;

import org.junit.Test;

public class CycleSelectorTest {

    @Test
    public void advanceRunsThroughTheValuesAndBackToNone() {
        // The second array pairs an extra with each value by position: 11 goes with 2 and 22 goes
        // with 1.
        CycleSelector frames = new CycleSelector(MTPJNILib.TextureSlot.Frame, new int[]{11, 22}, new int[]{2, 1});

        // nothing selected: no texture and no extra
        assertEquals(0, frames.currentValue());
        assertEquals(-1, frames.currentExtra());

        frames.advance();
        assertEquals(11, frames.currentValue());
        assertEquals(2, frames.currentExtra());

        frames.advance();
        assertEquals(22, frames.currentValue());
        assertEquals(1, frames.currentExtra());

        // Advancing past the last value wraps the index to -1, not back to index 0.
        frames.advance();
        assertEquals(-1, frames.getIndex());
        assertEquals(0, frames.currentValue());

        // Built without an extras array, currentExtra stays -1 even once a value is selected.
        CycleSelector hats = new CycleSelector(MTPJNILib.TextureSlot.Hat, new int[]{33});
        hats.advance();
        assertEquals(33, hats.currentValue());
        assertEquals(-1, hats.currentExtra());
    }
}
