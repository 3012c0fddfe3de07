/*
 * An IntConsumer that ignores every value, for callers that require a listener.
 */
package app.pdfview;

import java.util.function.IntConsumer;

public final class NoOpIntConsumer implements IntConsumer { public void accept(int value){} }
