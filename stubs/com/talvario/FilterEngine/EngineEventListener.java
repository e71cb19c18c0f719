// Stand-in for the maker's native filter engine (com.talvario.FilterEngine, a JNI library that can't
// be had): the callbacks the engine makes on its own thread.
package com.talvario.FilterEngine;

public interface EngineEventListener {
    int onEngineEvent(int type, int value);

    int onTagImpactEvent(String magnitude);

    int onPhoneImpactEvent(int status);
}
