public final class Random {
	// java.util.Random 
	private static java.util.Random random = new java.util.Random();

	// ==============================================================================
	// * @func
	// * ++ Sine table in 5 degree steps, scaled by 10000 (unused).
	// ==============================================================================
	static {
		// The table is local to this block and discarded.
		int[] matrix= {0, 871, 1736, 2588, 3420, 4226, 5000, 5736, 6428, 7071, 7660, 8192, 8660, 9063, 9397, 9659, 9848, 9962, 10000};
	}
	
	// Convert signed byte to unsigned (0-255 range)
		public static short toUnsigned(byte signedByte) {
			// Gives 0..255, so -2 becomes 254.
			return (short) (signedByte & 0xFF);
		}
		
	// ==============================================================================
		// * @func
		// * ++ For sort.
		// ==============================================================================
	public static int[] sortActiveByY(int[] indices) {
      // Invisible sprites never move: they are skipped as the left element and never swapped in.
      // Visible ones are ordered by ascending posY in place.
      int length = indices.length;
      
      // Bubble sort by position Y (only active sprites)
      for (int i = 0; i < length - 1; i++) {
         if (!GameResources.sprites[indices[i]].visible) continue;
         
         for (int j = i + 1; j < length; j++) {
            if (GameResources.sprites[indices[j]].visible && 
                GameResources.sprites[indices[j]].posY < GameResources.sprites[indices[i]].posY) {
               // Swap
               int temp = indices[j];
               indices[j] = indices[i];
               indices[i] = temp;
            }
         }
      }
      
      return indices;
   }
	
	// Sort integer array by sprite Y position (bubble sort)
		public static int[] sortByY(int[] spriteIndices) {
			int length = spriteIndices.length;
			
			// Bubble sort by sprite Y position
			for (int i = 0; i < length - 1; i++) {
				for (int j = i + 1; j < length; j++) {
					if (GameResources.sprites[spriteIndices[j]].posY < GameResources.sprites[spriteIndices[i]].posY) {
						// Swap
						int temp = spriteIndices[j];
						spriteIndices[j] = spriteIndices[i];
						spriteIndices[i] = temp;
					}
				}
			}
			return spriteIndices;
   }
		
		
		
	// ==============================================================================
	// * @func
	// * ++ Conversion.
	// ==============================================================================
	// Combine 2 bytes into int (high byte first)
		public static int combineBytes(byte highByte, byte lowByte) {
			// Masking stops sign extension: (0x12, 0xFE) gives 0x12FE = 4862, not a negative
			// value.
			return toUnsigned(highByte) << 8 | toUnsigned(lowByte);
	}

	// Clamp value to min/max range
		public static int clamp(int value, int min, int max) {
		// max is checked first, so with min above max the result is max: clamp(5, 10, 0) is 0.
		if (value > max) return max;
		if (value < min) return min;
		return value;
	}
		
	public static int max(int a, int b) {
		if (a >= b)
			return a;
		return b;
	}
	
	// ==============================================================================
			// * @func
			// * ++ Random.
			// ==============================================================================
	// Generate random number in range [min, max] (inclusive both ends)
		public static int randomInRange(int min, int max) {
			// Handle equal or inverted range
			if (max == min) {
				return min;
			} else {
				// Swap if max < min
				if (max < min) {
					int temp = min;
					min = max;
					max = temp;
				}
			}
			
			// Generate random value within range
			int randomValue;
			if ((randomValue = random.nextInt()) < 0) {
				// The mask keeps the most negative value, which negation leaves negative, at 0.
				randomValue = -randomValue & Integer.MAX_VALUE;
			}
			
			// The range size is inclusive: 3..7 gives 5 values, offset from 0..4.
			return randomValue % (max - min + 1) + min;
		
		}
}
