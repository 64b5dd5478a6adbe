/*
 * Draws a black overlay with transparent round holes: four circles in a 2×2 grid around the
 * centre, a larger circle at the centre, and a thick black ring drawn over the edge of that centre
 * hole. onDraw recomputes the circle sizes from the view's current width, clears the holes with a
 * CLEAR transfer mode, and then paints the ring with a separate plain paint.
 */
package com.renrivio.renrivio.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.view.View;

public class TapaDinamicaView extends View {
    
	/**
	 * These sizes are static, so all instances share them, and each onDraw overwrites them with
	 * sizes taken from its own width.
	 */
	private static float CIRCLE_DIAMETER;
	private static float CIRCLE_RADIUS;
	private static float CIRCLE_MARGIN;

    public TapaDinamicaView(Context context) {
        super(context);
        setupScreen();
    }
 
    public TapaDinamicaView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupScreen();
    }
 
    public TapaDinamicaView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setupScreen();
    }
 
    /**
     * The diameter is width/3.5, truncated to an int. Example: width 700 gives diameter 200,
     * radius 100 and margin 20. Called from the constructors, where the width is normally still 0,
     * so these values are only usable after the recompute in onDraw.
     */
    private void setupScreen() {
		CIRCLE_DIAMETER = (int) (getWidth()/3.5);
	    CIRCLE_RADIUS = CIRCLE_DIAMETER / 2;
	    CIRCLE_MARGIN = CIRCLE_RADIUS / 5;
    }
    
    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);
		// Recomputed here because only at draw time does the view have its laid-out width.
		setupScreen();
        Paint paint = new Paint();
        
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.FILL);
        
        // The whole view is filled black first, so the later CLEAR circles show up as holes in it.
        canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
        
 
        for(int i = 0;i < 6;i++){
        	switch(i){
        	case 0://top left
                // CLEAR sets every pixel under the circle to transparent instead of painting a
                // colour.
                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
                // Grid circles are centred radius+margin away from the middle on each axis (120 px
                // with the width-700 example), so neighbouring circles are 2·margin apart.
                float cicleX1 = (getWidth() / 2) - (CIRCLE_RADIUS + CIRCLE_MARGIN);
                float cicleY1 = (getHeight() / 2) - (CIRCLE_RADIUS + CIRCLE_MARGIN);
                
                canvas.drawCircle(cicleX1, cicleY1, CIRCLE_RADIUS, paint);
                break;
                
        	case 1://bottom left
                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
                float cicleX2 = (getWidth() / 2) - (CIRCLE_RADIUS + CIRCLE_MARGIN);
                float cicleY2 = (getHeight() / 2) + CIRCLE_RADIUS + CIRCLE_MARGIN;
                
                canvas.drawCircle(cicleX2, cicleY2, CIRCLE_RADIUS, paint);
                break;
                
        	case 2://top right
                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
                float cicleX3 = (getWidth() / 2) + CIRCLE_RADIUS + CIRCLE_MARGIN;
                float cicleY3 = (getHeight() / 2) - (CIRCLE_RADIUS + CIRCLE_MARGIN);
                
                canvas.drawCircle(cicleX3, cicleY3, CIRCLE_RADIUS, paint);
                break;
                
        	case 3://bottom right
                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
                float cicleX4 = (getWidth() / 2) + CIRCLE_RADIUS + CIRCLE_MARGIN;
                float cicleY4 = (getHeight() / 2) + CIRCLE_RADIUS + CIRCLE_MARGIN;
                
                canvas.drawCircle(cicleX4, cicleY4, CIRCLE_RADIUS, paint);
                break;
                
        	case 4://middle
                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
                float cicleX5 = getWidth() / 2;
                float cicleY5 = getHeight() / 2;
                
                // The centre hole is 10 px larger than the grid circles.
                canvas.drawCircle(cicleX5, cicleY5, CIRCLE_RADIUS + (float)10, paint);
                break;

        	case 5://middle
                Paint paint2 = new Paint();
                paint2.setColor(Color.BLACK);
                paint2.setStyle(Paint.Style.STROKE);
                // A 30 px stroke centred on radius+20 covers radius+5 to radius+35. Its inner edge
                // therefore paints back over the outer 5 px of the centre hole cleared just before
                // it, which is why this step must come last.
                paint2.setStrokeWidth(30);
                
                float cicleX6 = getWidth() / 2;
                float cicleY6 = getHeight() / 2;
                
                canvas.drawCircle(cicleX6, cicleY6, CIRCLE_RADIUS + (float)20, paint2);
                break;
        	}
        }
    }

}
