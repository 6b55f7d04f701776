import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public final class TextTable {
	//Una entrada por linea: el numero de linea (desde 0) es su id
	private Vector lines = new Vector();

	//Lee todo el fichero en UTF-8 y sustituye lo que habia; el nombre y los tamanos no se usan, manda el fichero
	public void load(String name, InputStream in, int size, int count) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int read;
		while ((read = in.read(buffer)) != -1) {
			bytes.write(buffer, 0, read);
		}
		String data = new String(bytes.toByteArray(), "UTF-8");

		this.lines.removeAllElements();
		int start = 0;
		while (start < data.length()) {
			int end = data.indexOf('\n', start);
			if (end == -1) {
				end = data.length();
			}
			this.lines.addElement(data.substring(start, end));
			start = end + 1;
		}
	}

	//Texto con ese id, o null pasada la ultima linea
	public String get(int id) {
		if (id < 0 || id >= this.lines.size()) {
			return null;
		}
		return (String) this.lines.elementAt(id);
	}
}
