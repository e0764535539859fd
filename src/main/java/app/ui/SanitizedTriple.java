/*
 * Runs each of its three strings through EchoMindRepository.cleanField once, at construction, so
 * readers get only cleaned values.
 */
package app.ui;

public final class SanitizedTriple {
    public final String name;
    public final String subtitle;
    public final String hint;

    public SanitizedTriple(String name, String subtitle, String str) {
        this.name = EchoMindRepository.cleanField(name);
        this.subtitle = EchoMindRepository.cleanField(subtitle);
        this.hint = EchoMindRepository.cleanField(str);
    }
}
