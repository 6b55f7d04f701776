import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TextDrawer {
	//Dibuja un texto con una fuente de imagen: glyphs da la fila y la columna de cada caracter,
	//widths el ancho de cada columna y height el alto de cada fila
	public static void drawText(Graphics g, int x, int y, int anchor, Image font, String text, int[] widths, char[][] glyphs, int height) {
		int stride = glyphs[0].length;

		if ((anchor & Graphics.HCENTER) != 0) {
			int total = 0;
			for (int i = 0; i < text.length(); i++) {
				total += widths[Math.max(find(glyphs, text.charAt(i)), 0) % stride];
			}
			x -= total / 2;
		}

		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();

		for (int i = 0; i < text.length(); i++) {
			int place = find(glyphs, text.charAt(i));

			//Un caracter que no esta en la fuente (el espacio) solo avanza
			if (place == -1) {
				x += widths[0];
				continue;
			}

			int col = place % stride;
			int glyphX = 0;
			for (int k = 0; k < col; k++) {
				glyphX += widths[k];
			}
			g.setClip(x, y, widths[col], height);
			g.drawImage(font, x - glyphX, y - place / stride * height, Graphics.LEFT | Graphics.TOP);
			x += widths[col];
		}

		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	//Lugar del caracter en la fuente (fila * ancho de fila + columna), o -1 si no esta
	private static int find(char[][] glyphs, char c) {
		for (int r = 0; r < glyphs.length; r++) {
			for (int k = 0; k < glyphs[r].length; k++) {
				if (glyphs[r][k] == c) {
					return r * glyphs[0].length + k;
				}
			}
		}
		return -1;
	}
}
