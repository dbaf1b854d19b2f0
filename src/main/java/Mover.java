/**
 * Mover is one animated sprite whose type indexes the static widths and heights tables and the
 * frameLimits table. advance is called once per tick and returns false when the animation is done.
 * The width and height tables must be filled before any Mover is constructed with centered true,
 * since the constructor reads them.
 */
public final class Mover {
   
   // X offsets per mover type
   public static final int [] stepOffsets = new int [] {

      0, 0, 0, 0,

      0, 15,
      23, 0,

      -8, 45, 0
   };
   
   public static int [] widths, heights;

   // Properties
   public int x, y;
   public byte frame, type, direction;

   public int delay;
   public byte age;

   public boolean looping;

   // Frame limits per mover type
   public static final int [] frameLimits = new int [] {

      4, 3, 3, 3,

      2, 1,

      1,

      2, 3, 4, 5
   };

   public Mover(int x_, int y_, int type_, boolean centered, int direction_, int stepOffset, int delay_, boolean looping_) {

      type = (byte) type_;

      if (centered) {
         x = x_ - width()/2;
         y = y_ - height()/2;
      } else {
         x = x_;
         y = y_;
      }

      frame = 0;
      direction = (byte) direction_;
      age = 0;

      delay = delay_;

      looping = looping_;
   }

   // Returns true if more animation is left
   public final boolean advance() {

      age++;

      // Types 0 to 3 play once: type 0 returns false on the fourth call, when frame reaches
      // frameLimits[0] = 4.
      if (type >= 0 && type <= 3) {
         frame++;
         if (frame >= frameLimits[type]) return false;
      } else if (type == 4 || type == 7) {

         // Types 4 and 7 alternate frames 0 and 1 and end on the third call.
         if (age >= 3) return false;
         frame++;
         if (frame > 1)
            frame = 0;
      } else if (type == 5 || type == 6 || type == 8 || type == 9 || type == 10) {
         
         // These types slide 23 pixels per tick, rightward when direction is 0, and end once age
         // passes 10. Type 8 ends earlier after frame 2, type 10 after frame 4, and type 9 keeps
         // looping frames 2 and 3.
         if (direction == 0)
            x += 23;
         else
            x -= 23;

         if (type == 8) {
            frame++;
            if (frame > 2)
               return false;
         } else if (type == 9) {
            frame++;
            if (frame > 3)
               frame = 2;
         } else if (type == 10) {
            frame++;
            if (frame > 4)
               return false;
         }

         if (age > 10) return false;
      }

      return true;
   }

   // Returns the height of a mover
   public final int height() {
      return heights[type];
   }

   // Returns the width of a mover
   public final int width() {
      return widths[type];
   }
}
