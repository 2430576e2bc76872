// Stand-in for the maker's qcommon module (it can't be had here): only what qcinterface calls.
module qcommon {
    exports com.elsano.qc.utils;
}
