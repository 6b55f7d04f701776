import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteSheet {
	//Tira de fotogramas de izquierda a derecha
	private Image image;

	public SpriteSheet(Image image) {
		this.image = image;
	}

	//Dibuja el fotograma frame (desde 1) en x, y; el fotograma 0 no dibuja nada
	public void draw(Graphics g, int frame, int x, int y, int height, int width) {
		if (frame < 1) {
			return;
		}

		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();

		g.clipRect(x, y, width, height);
		g.drawImage(this.image, x - (frame - 1) * width, y, Graphics.LEFT | Graphics.TOP);

		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}
}
