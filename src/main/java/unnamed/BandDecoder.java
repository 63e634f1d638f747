package unnamed;

/**
 * Rewrites GameView's map bits one column band at a time, drawing a random layout from
 * WormsCanvas.randomBelow for each chunk of columns. It is WormsCanvas.bandDecoder (512x256 map).
 */
public final class BandDecoder {
   public static int bandStart;
   public static int fillIndex;
   public static int column;
   public static int runLength;
   public static int row;
   public int previousValue;
   public int currentValue;
   public int shiftBit;
   public int mode;
   public int bandWidth;
   public int tableShift;
   public int bandEnd;

   public final void decodeBand(int band) {
      try {
         // Any band outside 0-3 keeps the previous start and end values.
         switch(band) {
         case 0:
            bandStart = 0;
            this.bandEnd = 128;
            this.mode = 0;
            break;
         case 1:
            bandStart = 128;
            this.bandEnd = 256;
            break;
         case 2:
            bandStart = 256;
            this.bandEnd = 384;
            break;
         case 3:
            bandStart = 384;
            this.bandEnd = 512;
         }

         while(bandStart < this.bandEnd) {
            this.shiftBit = WormsCanvas.randomBelow(1);
            this.mode = WormsCanvas.randomBelow(3);
            switch(this.mode) {
            case 0:
            case 1:
               this.bandWidth = 64;
               this.tableShift = 6;
               break;
            // Modes 3-7 keep the width and shift of the previous chunk.
            case 2:
               this.bandWidth = 128;
               this.tableShift = 5;
            }

            column = 0;

            while(column < this.bandWidth) {
               // 64 << 6 and 128 << 5 both span 4096, so each chunk samples the whole table once.
               runLength = GameView.sinTable[column << this.tableShift & 4095];
               // A set shiftBit shifts by 11 instead of 12, doubling run lengths.
               runLength >>= 12 - this.shiftBit;
               if (runLength < 0) {
                  runLength = -runLength;
               }

               if (runLength != 0) {
                  // Row 0 seeds the comparison, and the scan starts at row 1.
                  this.previousValue = GameView.isOpenAt(bandStart + column, 0);
                  row = 1;

                  // Where a column turns to zero, fill a run of cells and skip past it
                  while(row < 255) {
                     if (row < 255) {
                        this.currentValue = GameView.isOpenAt(bandStart + column, row);
                        if (this.currentValue != this.previousValue && this.currentValue == 0) {
                           fillIndex = 0;

                           while(fillIndex < runLength) {
                              GameView.openColumn(bandStart + column, fillIndex + row, fillIndex + row + 1);
                              ++fillIndex;
                           }

                           // Together with the increment below, the next check lands runLength + 3
                           // rows further down.
                           row += runLength + 2;
                        }
                     }

                     this.previousValue = this.currentValue;
                     ++row;
                  }
               }

               ++column;
            }

            bandStart += this.bandWidth;
         }

      } catch (Exception e) {
         e.printStackTrace();
      }
   }
}
