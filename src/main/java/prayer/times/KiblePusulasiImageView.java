/*
 * Draws a qibla compass over the image. It shows a white ring centred in the view, marker circles
 * for magnetic north, true north and the other three cardinal points, a Kaaba bitmap marker, a
 * fixed yellow pointer, and the qibla bearing in degrees at the centre. Callers pass angles and
 * options through the setters, and onDraw turns them into canvas rotations about the view centre.
 * Each marker method rotates the canvas, draws at the top of the ring and restores it. All of them
 * share one Paint, so its style, colour and text size carry over from one call to the next.
 */
package prayer.times;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class KiblePusulasiImageView extends ImageView {

	private Paint paint;
	/**
	 * Heading passed in by the caller; the magnetic north marker is drawn at the negative of this
	 * angle.
	 */
	private float manyetikKuzeyDonusAcisi;
	private float gercekKuzeyDonusAcisi;
	private float kibleDonusAcisi;

	/**
	 * Null means no declination is known: true north then coincides with magnetic north, and the
	 * cardinal markers take the red palette.
	 */
	private Double manyetikSapma = null;
	/**
	 * Qibla bearing from true north, in degrees; null hides both the Kaaba marker and the centre
	 * degree text.
	 */
	private Double kibleAcisi = null;
	private String mkDaireRenk;
	private String kDaireRenk;
	private String dDaireRenk;
	private String gDaireRenk;
	private String bDaireRenk;	
	
	private String mkYaziRenk;
	private String kYaziRenk;
	private String dYaziRenk;
	private String gYaziRenk;
	private String bYaziRenk;
	private String kibleYaziRenk;

	private String mkBuyukEksenCizgiRenk;
	private String kBuyukEksenCizgiRenk;
	private String dBuyukEksenCizgiRenk;
	private String gBuyukEksenCizgiRenk;
	private String bBuyukEksenCizgiRenk;
	private String kibleBuyukEksenCizgiRenk;
	
	private String mkKucukEksenCizgiRenk;
	private String kKucukEksenCizgiRenk;
	private String dKucukEksenCizgiRenk;
	private String gKucukEksenCizgiRenk;
	private String bKucukEksenCizgiRenk;

	private float tmpManyetikKuzeyDonusAcisi;
	private int sayac = 0;
	/**
	 * Advanced view: shows the magnetic north marker beside true north, leaves true north
	 * unlabelled and prints the degree with one decimal.
	 */
	private boolean gelismisGorunum;

	public KiblePusulasiImageView(Context context) {
		super(context);
		init();
	}

	public KiblePusulasiImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public KiblePusulasiImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public KiblePusulasiImageView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		init();
	}

	private void init() {

		// The single Paint is reused by every draw call below, so each call sets the colour and
		// style it needs before drawing.
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(Color.RED);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(1);
		sayac = 0;
	}


	@Override
	protected void onDraw(Canvas canvas) {
		

		
		mkDaireRenk="#d34f4f";
		mkYaziRenk="#b01212";
		mkBuyukEksenCizgiRenk="#ff8f8f";
		mkKucukEksenCizgiRenk="#d92b2b";
		
		// Without a declination, every cardinal marker uses the same red palette as magnetic
		// north; with one, they turn grey and white and the qibla marker turns green.
		if(manyetikSapma == null){
			gercekKuzeyDonusAcisi = manyetikKuzeyDonusAcisi;
			//KUZEY
			kDaireRenk="#d34f4f";
			kYaziRenk="#b01212";
			kBuyukEksenCizgiRenk="#ff8f8f";
			kKucukEksenCizgiRenk="#d92b2b";
			
			//DOĞU
			dDaireRenk="#d34f4f";
			dYaziRenk="#b01212";
			dBuyukEksenCizgiRenk="#ff8f8f";
			dKucukEksenCizgiRenk="#d92b2b";
			//GÜNEY
			gDaireRenk="#d34f4f";
			gYaziRenk="#b01212";
			gBuyukEksenCizgiRenk="#ff8f8f";
			gKucukEksenCizgiRenk="#d92b2b";
			//BATI
			bDaireRenk="#d34f4f";
			bYaziRenk="#b01212";
			bBuyukEksenCizgiRenk="#ff8f8f";
			bKucukEksenCizgiRenk="#d92b2b";
			
			kibleYaziRenk="#b01212";
			kibleBuyukEksenCizgiRenk="#ff8f8f";

		}else{
			// Example: heading 30 with declination 5 gives 25 before the correction further down.
			gercekKuzeyDonusAcisi = manyetikKuzeyDonusAcisi - manyetikSapma.floatValue();
			//KUZEY
			kDaireRenk="#aeaeae";
			kYaziRenk="#ffffff";
			kBuyukEksenCizgiRenk="#d5d5d5";
			kKucukEksenCizgiRenk="#ffffff";

			//DOĞU
			dDaireRenk="#aeaeae";
			dYaziRenk="#ffffff";
			dBuyukEksenCizgiRenk="#d5d5d5";
			dKucukEksenCizgiRenk="#ffffff";
			//GÜNEY
			gDaireRenk="#aeaeae";
			gYaziRenk="#ffffff";
			gBuyukEksenCizgiRenk="#d5d5d5";
			gKucukEksenCizgiRenk="#ffffff";
			//BATI
			bDaireRenk="#aeaeae";
			bYaziRenk="#ffffff";
			bBuyukEksenCizgiRenk="#d5d5d5";
			bKucukEksenCizgiRenk="#ffffff";
			
			kibleYaziRenk="#28790b";
			kibleBuyukEksenCizgiRenk="#47c01c";
		}
		
		if(kibleAcisi != null){
			// Computed from the uncorrected true-north angle; it receives the same correction as
			// true north a few lines later.
			kibleDonusAcisi = gercekKuzeyDonusAcisi + kibleAcisi.floatValue();
		}

		// Moving the origin to the view centre makes every later rotate() pivot around the compass
		// centre.
		canvas.translate(this.getMeasuredWidth()/2, this.getMeasuredHeight()/2);

		paint.setTextSize(StatikAraclar.DPI2PX(getContext(), 18));

		int bosluk = StatikAraclar.DPI2PX(getContext(), 46);
		int kisaKenar;
		if(this.getMeasuredHeight() > this.getMeasuredWidth()){
			kisaKenar = this.getMeasuredWidth();
		}else{
			kisaKenar = this.getMeasuredHeight();
		}
		// Ring radius, half the shorter side minus a margin; e.g. 1080 px wide with a 138 px
		// margin gives (1080-138)/2 = 471.
		float x = (kisaKenar - bosluk)/2; // pusula çember yarıçapı
		float kuzeyIkonuYaricap = StatikAraclar.DPI2PX(getContext(), 18);
		float kibleIkonuYaricap = StatikAraclar.DPI2PX(getContext(), 22);

		RectF rect = new RectF((-1)*x, (-1)*x, x, x);

		paint.setColor(Color.WHITE);
		paint.setStyle(Paint.Style.STROKE);
		canvas.drawOval(rect, paint);

		// This equals twice the heading, so after the next two lines true north sits at -heading -
		// declination. Example: heading 30, declination 5, qibla 100: 25 and 125 become -35 and
		// 65, while magnetic north is drawn at -30.
		float donusAciiFarki = (manyetikKuzeyDonusAcisi) - (-1)*manyetikKuzeyDonusAcisi;
		gercekKuzeyDonusAcisi = gercekKuzeyDonusAcisi - donusAciiFarki;
		kibleDonusAcisi = kibleDonusAcisi - donusAciiFarki;

		// Square centred on the top point of the ring (0, -x); rotating the canvas moves it around
		// the ring.
		RectF ikonRect = new RectF((-1)*kuzeyIkonuYaricap,
				((-1)*x) - kuzeyIkonuYaricap,
				kuzeyIkonuYaricap, 
				((-1)*x) + kuzeyIkonuYaricap);

		String MKPlaceHolder = getResources().getString(R.string.manyetik_kuzey_uzun);
		
		// Magnetic north gets its own marker only in advanced view or when it is also the only
		// north available.
		if(this.gelismisGorunum || this.manyetikSapma == null){
			yonDaireleriniCiz(canvas, paint, (-1)*manyetikKuzeyDonusAcisi, ikonRect, MKPlaceHolder, mkDaireRenk, mkYaziRenk, mkBuyukEksenCizgiRenk, mkKucukEksenCizgiRenk);
		}

		if(this.manyetikSapma != null){
			ikonRect = new RectF((-1)*kuzeyIkonuYaricap,
					((-1)*x) - kuzeyIkonuYaricap,
					kuzeyIkonuYaricap, 
					((-1)*x) + kuzeyIkonuYaricap);
			
			String KPlaceHolder;
			if(this.gelismisGorunum){
				KPlaceHolder = "";
			}else{
				KPlaceHolder = getResources().getString(R.string.kuzey_kisa);
			}
			
			yonDaireleriniCiz(canvas, paint, gercekKuzeyDonusAcisi, ikonRect, KPlaceHolder, kDaireRenk, kYaziRenk, kBuyukEksenCizgiRenk, kKucukEksenCizgiRenk);
		}

		ikonRect = new RectF((-1)*kuzeyIkonuYaricap,
				((-1)*x) - kuzeyIkonuYaricap,
				kuzeyIkonuYaricap, 
				((-1)*x) + kuzeyIkonuYaricap);
		
		String DPlaceHolder = getResources().getString(R.string.dogu_kisa);
		
		yonDaireleriniCiz(canvas, paint, gercekKuzeyDonusAcisi + 90, ikonRect, DPlaceHolder, dDaireRenk, dYaziRenk, dBuyukEksenCizgiRenk, dKucukEksenCizgiRenk);

		ikonRect = new RectF((-1)*kuzeyIkonuYaricap,
				((-1)*x) - kuzeyIkonuYaricap,
				kuzeyIkonuYaricap, 
				((-1)*x) + kuzeyIkonuYaricap);
		
		String GPlaceHolder = getResources().getString(R.string.guney_kisa);
		
		yonDaireleriniCiz(canvas, paint, gercekKuzeyDonusAcisi + 180, ikonRect, GPlaceHolder, gDaireRenk, gYaziRenk, gBuyukEksenCizgiRenk, gKucukEksenCizgiRenk);

		ikonRect = new RectF((-1)*kuzeyIkonuYaricap,
				((-1)*x) - kuzeyIkonuYaricap,
				kuzeyIkonuYaricap, 
				((-1)*x) + kuzeyIkonuYaricap);
		
		String BPlaceHolder = getResources().getString(R.string.bati_kisa);
		
		yonDaireleriniCiz(canvas, paint, gercekKuzeyDonusAcisi + 270, ikonRect, BPlaceHolder, bDaireRenk, bYaziRenk, bBuyukEksenCizgiRenk, bKucukEksenCizgiRenk);
			
		if(this.kibleAcisi != null){

			ikonRect = new RectF((-1)*kibleIkonuYaricap,
					((-1)*x) - kibleIkonuYaricap,
					kibleIkonuYaricap, 
					((-1)*x) + kibleIkonuYaricap);
			
			String kPlaceHolder = "";
			
			kibleResimCiz(canvas, paint, kibleDonusAcisi, ikonRect, kPlaceHolder, kibleYaziRenk, kibleBuyukEksenCizgiRenk);
		}

		float cizgiYaricap = StatikAraclar.DPI2PX(getContext(), 5);
		float okYaricap = StatikAraclar.DPI2PX(getContext(), 32);
		float cizgiKalinlik = StatikAraclar.DPI2PX(getContext(), 1);

		paint.setColor(Color.parseColor("#ffd323"));

		// Yellow needle from the top of the ring to the centre; it is not rotated, so it always
		// points up, and it is filled because the marker calls left the style at FILL.
		canvas.drawRect(
				(-1)*cizgiKalinlik, ((-1)*x)+1, 
				cizgiKalinlik, 0, paint);
		
		RectF okrect = new RectF((-1)*okYaricap, (-1)*okYaricap, okYaricap, okYaricap);

		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.parseColor("#ffd323"));

		// Arrow outline for radius r: p0 (-1.5r, r), p1 (0, -2r), p2 (1.5r, r), p3 (0, r/2); with
		// r = 32 px that is (-48,32), (0,-64), (48,32), (0,16).
		Point p0 = new Point((int)((okrect.left+okrect.left/2)), (int)(okrect.bottom));
		Point p1 = new Point(0, (int)(okrect.top*2));
		Point p2 = new Point((int)(okrect.right+okrect.right/2), (int)okrect.bottom);
		Point p3 = new Point(0, (int)(okrect.bottom/2));
		Point p4 = new Point((int)(okrect.left+okrect.left/2), (int)okrect.bottom);

		Path path = new Path();
		path.setFillType(Path.FillType.EVEN_ODD);
		// No moveTo is called, so the path starts at the origin before reaching p0.
		path.lineTo(p0.x, p0.y);
		path.lineTo(p1.x, p1.y);
		path.lineTo(p2.x, p2.y);
		path.lineTo(p3.x, p3.y);
		path.lineTo(p4.x, p4.y);
		path.close();

		canvas.drawPath(path, paint);


		if(this.kibleAcisi != null){
			
			String dereceDegeri;
			if(this.gelismisGorunum){
				// Shows the corrected qibla rotation, not the raw bearing; text is smaller in
				// advanced view to fit the extra decimal.
				dereceDegeri = String.format("%.1f", kibleDonusAcisi);
				paint.setTextSize(StatikAraclar.DPI2PX(getContext(), 16));
			}else{
				dereceDegeri = String.format("%.0f", kibleDonusAcisi);
				paint.setTextSize(StatikAraclar.DPI2PX(getContext(), 22));
			}

			
			
			String derece = dereceDegeri + getResources().getString(R.string.derecesimge);
			

			Rect bounds = new Rect();
			paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
			paint.getTextBounds(derece, 0, derece.length(), bounds);
			int height = bounds.height();
			int width = bounds.width();

		    paint.setColor(Color.BLACK);
			// Offsetting by half the measured bounds roughly centres the text on the origin.
			canvas.drawText(derece, (-1)*width/2, height/2, paint);
		}
	}
	
	
	/**
	 * Draws the qibla marker: after rotating by the given angle, it draws a line from the icon to
	 * the centre, scales the Kaaba bitmap into rect and writes the label below the icon. It reuses
	 * the fill style and text size the caller left on the shared paint.
	 */
	private void kibleResimCiz(Canvas canvas, Paint paint, double donmeDegeri, RectF rect, String cemberYazisi, String renk, String kucukEksenCizgiRenk){

		float fontBoyutu = paint.getTextSize();

		float cizgiKalinlik = StatikAraclar.DPI2PX(getContext(), 1);

		canvas.save();
		canvas.rotate((float)donmeDegeri);
		
		paint.setColor(Color.parseColor(kucukEksenCizgiRenk));
		canvas.drawRect((-1)*cizgiKalinlik, rect.bottom, cizgiKalinlik, 0, paint);
		// With a null source rect, the whole bitmap is scaled to fill the icon square.
		Bitmap bitmap = ((BitmapDrawable)getContext().getResources().getDrawable(R.drawable.kabe)).getBitmap();
		canvas.drawBitmap(bitmap, null, rect, paint);
		float yaziGenisligi = paint.measureText(cemberYazisi);
		
		paint.setColor(Color.parseColor(renk));
		canvas.drawText(cemberYazisi, (-1)*yaziGenisligi/2, rect.bottom+fontBoyutu, paint);
		canvas.restore(); 

	}

	/**
	 * Draws one direction marker at the given rotation: a line from the icon to the centre, a
	 * translucent circle, a short bar through the middle of the circle, and a label on a black box
	 * just inside the icon.
	 */
	private void yonDaireleriniCiz(Canvas canvas, Paint paint, float donmeDegeri, RectF rect, String cemberIciYazi, String daireRenk, String cemberYaziRengi, String buyukEksenCizgiRenk, String kucukEksenCizgiRenk){

		float fontBoyutu = paint.getTextSize();

		float cizgiKalinlik = StatikAraclar.DPI2PX(getContext(), 1);

		canvas.save();
		canvas.rotate(donmeDegeri);
		paint.setStyle(Paint.Style.FILL);
		
		
		paint.setColor(Color.parseColor(buyukEksenCizgiRenk));
		canvas.drawRect((-1)*cizgiKalinlik, rect.bottom, cizgiKalinlik, 0, paint);

		
		paint.setColor(Color.parseColor(daireRenk));
		// The alpha is set after setColor because setColor replaces the alpha along with the
		// colour; it is reset to 255 right after the circle is drawn.
		paint.setAlpha(130);
		canvas.drawOval(rect, paint);

		paint.setAlpha(255);

		// Negative quarter of the icon height; with a 36 px icon it is -9, so the bar spans the
		// middle half of the circle.
		float cizgiUzunlugu = ((rect.top - rect.bottom) / 4);

		paint.setColor(Color.parseColor(kucukEksenCizgiRenk));
		canvas.drawRect((-1)*cizgiKalinlik,
				rect.top - (cizgiUzunlugu),
				cizgiKalinlik,
				rect.bottom + (cizgiUzunlugu),
				paint);

		float yaziGenisligi = paint.measureText(cemberIciYazi);


		paint.setColor(Color.BLACK);
		// The black box sits half a font size inside the icon and is exactly one font size tall;
		// the text baseline below is raised by a seventh of the font size to sit inside it.
		canvas.drawRect(new RectF(
				(-1)*yaziGenisligi/2,
				rect.bottom + (fontBoyutu/2),
				yaziGenisligi/2,
				rect.bottom + (fontBoyutu/2)+fontBoyutu),
				paint);

		paint.setColor(Color.parseColor(cemberYaziRengi));
		canvas.drawText(cemberIciYazi,
				(-1)*yaziGenisligi/2,
				rect.bottom + (fontBoyutu/2) +fontBoyutu - (fontBoyutu/7),
				paint);

		canvas.restore(); 

	}
	
	

	/**
	 * The setters only store values; the new value shows on the next onDraw, and nothing here
	 * requests that redraw.
	 */
	public void setManyetikSapma(Double manyetikSapma) {
		this.manyetikSapma = manyetikSapma;
	}
	
	public void setManyetikKuzeyDonusAcisi(float manyetikKuzeyDonusAcisi) {
		this.manyetikKuzeyDonusAcisi = manyetikKuzeyDonusAcisi;
	}
	
	public void setKibleAcisi(Double kibleAcisi) {
		this.kibleAcisi = kibleAcisi;
	}
	
	public void setGelismisGorunum(boolean gelismisGorunum) {
		this.gelismisGorunum = gelismisGorunum;
	}

	public boolean getGelismisGorunum() {
		return this.gelismisGorunum;
	}
}
