// Stand-in for the maker's native filter engine (com.talvario.FilterEngine, a JNI library that can't
// be had): the class FilterEngineHolder builds on a real phone, after loading the native libraries
// crystax, gnustl_shared and filterengine, which this project doesn't have. Without them the
// engine is FilterEngineStub, which keeps what it is fed in its tick files.
package com.talvario.FilterEngine;

public class FilterEngine extends FilterEngineStub {
}
