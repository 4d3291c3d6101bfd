import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * The highscore keeper class that provides persistent storage for the highscores
 */
public final class HighScores
{
        /**
         * The usernames for the five top highscores
         */
        public String[] names;

        /**
         * The highest user scores corresponding to the top 5 user scores
         */
        public int[] scores;

        /**
         * Class constructor, creates a new object and ensures that the RecordStore exists
         */
        public HighScores()
        {
                // Set the default scores and names
                this.names = new String[] { "AAA" , "BBB" , "CCC" , "DDD" , "EEE" };
                // Defaults used when the store is empty. If a read fails partway, the entries
                // already read stay and the rest keep these defaults.
                this.scores = new int[] { 0 , 0, 0, 0, 0 };

                // Open the record store, this guarantees that the store is created
                RecordStore rs = null;
                try
                {
                        // The same store name is used here and in addScore. Record k + 1 holds
                        // entry k, in descending score order.
                        rs = RecordStore.openRecordStore( "CannonBallsScore" , true );

                        // Check to see if the RecordStore exists and is not empty else
                        // save the default settings to it
                        if ( rs.getNumRecords() > 0 )
                        {
                                // Copy the saved scores to the highscore arrays
                                for ( int i = 0; i < this.names.length; i++ )
                                {
                                        // Open the user record and read in the appropriate entry
                                        byte[] record = rs.getRecord( i+1 );
                                        // Each record holds a 4-byte int score followed by
                                        // writeUTF's 2-byte length and the name bytes. "AAA" gives
                                        // 4 + 2 + 3 = 9 bytes.
                                        DataInputStream din = new DataInputStream( new ByteArrayInputStream( record , 0 , record.length ) );

                                        // Read the user score and its corresponding username
                                        this.scores[i] = din.readInt();
                                        this.names[i] = din.readUTF();
                                }
                        }
                        else
                        {
                                // The RecordStore is empty save the new records
                                for ( int i = 0; i < this.names.length; i++ )
                                {
                                        // Create the output stream and throw the score
                                        // and username out on it
                                        ByteArrayOutputStream bos = new ByteArrayOutputStream( 12 );
                                        // 12 is only the starting buffer size; the stream grows
                                        // for longer names.
                                        DataOutputStream dout = new DataOutputStream( bos );
                                        dout.writeInt( this.scores[i] );
                                        dout.writeUTF( this.names[i] );
                                        dout.flush();
                                        dout.close();

                                        // Create the byte array and save it to our record store
                                        final byte[] scoreRecord = bos.toByteArray();
                                        // Adding to an empty store should yield ids 1 to 5, which
                                        // the reads above and setRecord in addScore expect.
                                        rs.addRecord( scoreRecord , 0 , scoreRecord.length );
                                }
                        }

                }
                catch ( Exception e )
                {
                }
                finally
                {
                        if ( rs != null )
                        {
                                try
                                {
                                        rs.closeRecordStore();
                                }
                                catch ( Exception e )
                                {
                                }
                        }
                }
        }

        /**
         * Adds a score to the high score arrays and saves the top 5 to the record
         * store
         *
         * @param	s	The score to add
         * @param	n	The name of the user
         */
        public final void addScore( final int s , final String n )
        {
                // Loop all the current scores and see where the score belongs
                for ( int i = 0; i < this.names.length; i++ )
                {
                        // Insert a new score if its higher then the one stored in the record
                        if ( s >= this.scores[i] )
                        {
                                // Shift all the score below and including this one down the scale
                                for ( int j = this.names.length - 1; j > i; j-- )
                                {
                                        // Shifting from the bottom up copies each entry before it
                                        // is overwritten. The fifth entry falls off.
                                        this.scores[j] = this.scores[j-1];
                                        this.names[j] = this.names[j-1];
                                }

                                // Set this score
                                this.scores[i] = s;
                                // A score equal to an existing one goes above it. Adding 40 to
                                // [50,40,40,10,0] gives [50,40,40,40,10]. A score below all five
                                // changes nothing and saves nothing.
                                this.names[i] = n;

                                // Manage the high score record store saving the scores to the persistent
                                // storage
                                RecordStore rs = null;
                                // All five records are rewritten after each insertion, then the
                                // method returns so the score is placed once. A null name makes
                                // writeUTF throw, leaving the arrays updated but the store only
                                // partly rewritten.
                                try
                                {
                                        // Open the record store
                                        rs = RecordStore.openRecordStore( "CannonBallsScore" , true );

                                        // Wite each of the individual records
                                        for ( int k = 0; k < this.names.length; k++ )
                                        {
                                                ByteArrayOutputStream bos = new ByteArrayOutputStream( 12 );
                                                DataOutputStream dout = new DataOutputStream( bos );
                                                dout.writeInt( this.scores[k] );
                                                dout.writeUTF( this.names[k] );
                                                dout.flush();
                                                dout.close();

                                                // Create the byte array and save it to our record store
                                                final byte[] scoreRecord = bos.toByteArray();
                                                // Requires records 1 to 5 to exist, which the
                                                // constructor creates on first run.
                                                rs.setRecord( k + 1 , scoreRecord , 0 , scoreRecord.length );
                                        }
                                }
                                catch ( Exception e )
                                {

                                }
                                finally
                                {
                                        if ( rs != null )
                                        {
                                                try
                                                {
                                                        rs.closeRecordStore();
                                                }
                                                catch ( Exception e )
                                                {
                                                }
                                        }
                                }

                                // Return since we have finished!
                                return;
                        }
                }
        }
}
