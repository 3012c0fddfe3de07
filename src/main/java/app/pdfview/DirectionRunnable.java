package app.pdfview;

/** Moves the loader's page by one: kind 0 goes back, any other kind goes forward. */
public final class DirectionRunnable implements Runnable {
    public final int direction; public final PdfPageAdapter host; public DirectionRunnable(PdfPageAdapter host,int direction){this.host=host;this.direction=direction;}
    /**
     * Passes -1 or 1 to the page listener as a relative step.
     */
    public void run(){ if(direction==0)host.pageListener.accept(-1); else host.pageListener.accept(1); }
}
