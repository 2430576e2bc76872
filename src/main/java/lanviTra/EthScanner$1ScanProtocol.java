package lanviTra;

import java.util.concurrent.Callable;

record EthScanner$1ScanProtocol(String name, Callable<Boolean> task) {}
