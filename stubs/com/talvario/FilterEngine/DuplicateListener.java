// Stand-in for the maker's native filter engine (com.talvario.FilterEngine, a JNI library that can't
// be had): the callback the engine makes when it finds a second engine running; true aborts.
package com.talvario.FilterEngine;

public interface DuplicateListener {
    boolean onDuplicateEngineDetected();
}
