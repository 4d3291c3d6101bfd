import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * The signed-in user, kept in record 1 of a record store so that it lasts across runs.
 */
public final class Session {

    private static final String STORE = "Session";

    /**
     * Returns the user as name, id and token, or null when nobody has signed in.
     */
    public static String[] getUser() {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore( STORE, false );
            DataInputStream din = new DataInputStream( new ByteArrayInputStream( rs.getRecord( 1 ) ) );
            return new String[] { din.readUTF(), din.readUTF(), din.readUTF() };
        } catch( Exception e ) {
            return null;
        } finally {
            close( rs );
        }
    }

    /**
     * Keeps the user that a sign-in reply carries.
     *
     * @param   user    Name, id and token.
     */
    public static void setUser( String[] user ) {
        RecordStore rs = null;
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dout = new DataOutputStream( bos );
            for( int i = 0; i < 3; i++ ) {
                dout.writeUTF( user[i] );
            }
            dout.close();
            byte[] rec = bos.toByteArray();
            rs = RecordStore.openRecordStore( STORE, true );
            if( rs.getNumRecords() < 1 ) {
                rs.addRecord( rec, 0, rec.length );
            } else {
                rs.setRecord( 1, rec, 0, rec.length );
            }
        } catch( Exception e ) {
        } finally {
            close( rs );
        }
    }

    private static void close( RecordStore rs ) {
        if( rs != null ) {
            try {
                rs.closeRecordStore();
            } catch( Exception e ) {
            }
        }
    }

}
