import java.io.UnsupportedEncodingException;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class SaveStore {
	//Numero de registros leidos por readAll
	public int n_reg = 0;
	private RecordStore store = null;

	//Abre el almacen con ese nombre, creandolo si no existe
	public SaveStore(String name) {
		try {
			this.store = RecordStore.openRecordStore(name, true);
		} catch (RecordStoreException e) {
		}
	}

	//Todos los registros en el orden en que se escribieron; el array nunca esta vacio
	public String[] readAll() {
		this.n_reg = 0;
		String[] records = new String[1];
		try {
			records = new String[Math.max(this.store.getNumRecords(), 1)];
			RecordEnumeration ids = this.store.enumerateRecords(null, null, false);
			//Los ids crecen al escribir: se ordenan para leer en orden de escritura
			int[] order = new int[ids.numRecords()];
			for (int i = 0; i < order.length; i++) {
				int id = ids.nextRecordId();
				int k = i;
				for (; k > 0 && order[k - 1] > id; k--) {
					order[k] = order[k - 1];
				}
				order[k] = id;
			}
			ids.destroy();
			for (; this.n_reg < order.length; this.n_reg++) {
				records[this.n_reg] = new String(this.store.getRecord(order[this.n_reg]), "UTF-8");
			}
		} catch (RecordStoreException e) {
		} catch (UnsupportedEncodingException e) {
		}
		return records;
	}

	//Anade un registro
	public void write(String record) {
		try {
			byte[] data = record.getBytes("UTF-8");
			this.store.addRecord(data, 0, data.length);
		} catch (RecordStoreException e) {
		} catch (UnsupportedEncodingException e) {
		}
	}

	//Borra todos los registros
	public void clear() {
		try {
			RecordEnumeration ids = this.store.enumerateRecords(null, null, false);
			while (ids.hasNextElement()) {
				this.store.deleteRecord(ids.nextRecordId());
			}
			ids.destroy();
		} catch (RecordStoreException e) {
		}
	}
}
