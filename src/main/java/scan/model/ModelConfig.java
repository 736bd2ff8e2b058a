/*
 * Immutable value of a name, a path and a RuntimeOption, all set once by the constructor and never
 * reassigned.
 */
package scan.model;

import com.xt.ocr.RuntimeOption;

public final class ModelConfig {
    public ModelConfig(String name, String path, RuntimeOption option) {
        this.name = name;
        this.path = path;
        this.option = option;
    }
    public final String name;
    public final String path;
    public final RuntimeOption option;
}
