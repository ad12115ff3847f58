/*
 * Draws a thick bar along the top edge whose length setPosizione sets as a share of the measured
 * width. The bar is red while shorter than a tenth of that width and green otherwise, and each
 * draw asks for the next frame.
 */
package trova.le.differenze;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class OrologioView extends View {

	float posizione = 0;
	Context mContext;

	public OrologioView(Context context) {
		super(context);
		mContext = context;
	}

	public OrologioView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public OrologioView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setPosizione(int attuale, int max) {	
		// The product and division are done in int before the float store: width 500, attuale 45
		// and max 90 give 250. A max of zero throws, and before layout the width is 0.
		posizione = this.getMeasuredWidth() * attuale / max;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Paint myPaint = new Paint();		
		myPaint.setStrokeWidth(30);
		if (posizione < this.getMeasuredWidth()/10)
			myPaint.setColor(Color.RED);
		else
		myPaint.setColor(Color.GREEN);
		// Draw line from x1,y1 to x2,y2.
		canvas.drawLine(0, 0, posizione, 0, myPaint);
		// trigger a new frame
		invalidate();
	}
}
