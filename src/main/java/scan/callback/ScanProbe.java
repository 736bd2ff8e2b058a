package scan.callback;

public interface ScanProbe {

}
