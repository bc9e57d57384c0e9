package com.allalix.moves;

import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MovesApplicationTest {

    @Rule
    public final MovesServerRule rule = new MovesServerRule();

    @Test
    public void manifestApplicationStartsAndPipelineLibraryLoads() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof MovesApplication);
        System.loadLibrary("jnitrace");
    }
}
