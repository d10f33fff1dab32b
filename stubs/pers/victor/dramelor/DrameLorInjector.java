// Stand-in for the DrameLor router library's DrameLorInjector (not served by any registry):
// fills a screen's fields from its Intent extras (extras null = the target's own intent).
package pers.victor.dramelor;

public interface DrameLorInjector<T> {
    void inject(T target, Object extras);
}
