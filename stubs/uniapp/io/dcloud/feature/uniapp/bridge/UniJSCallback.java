// Stand-in for the uni-app runtime's callback into the page: invoke answers once,
// invokeAndKeepAlive keeps the callback for later answers.
package io.dcloud.feature.uniapp.bridge;

public interface UniJSCallback {
    void invoke(Object data);

    void invokeAndKeepAlive(Object data);
}
