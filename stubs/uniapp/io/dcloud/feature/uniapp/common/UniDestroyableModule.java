// Stand-in for the uni-app runtime's base class of modules that the runtime destroys with the page.
package io.dcloud.feature.uniapp.common;

public abstract class UniDestroyableModule extends UniModule {
    public abstract void destroy();
}
