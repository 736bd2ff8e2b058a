/*
 * Immutable holder of a name, path, label and RuntimeOption, each set once by the constructor as a
 * public final field.
 */
package scan.model;

import com.xt.ocr.RuntimeOption;

public final class EngineConfigWithLabel {
    public EngineConfigWithLabel(String name, String path, String label, RuntimeOption option) {
        this.name = name;
        this.path = path;
        this.label = label;
        this.option = option;
    }
    public final String name;
    public final String path;
    public final String label;
    public final RuntimeOption option;
}
