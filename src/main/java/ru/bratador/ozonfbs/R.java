package ru.bratador.ozonfbs;

/**
 * Class containing references to the application's resources.
 * This class consists of one nested class per resource type, which in turn
 * references the actual resources.
 */
public final class R {
	private R() { }
	
	public static final class drawable {
		private drawable() { }
		
		public static int app_icon = 0x7f07004f;
	}

	public static final class string {
		private string() { }
		
		public static int app_name = 0x7f0c001e;
	}

	public static final class xml {
		private xml() { }
		
		public static int file_paths = 0x7f0f0000;
	}
	
	public static final class style {
		private style() { }
		
		public static int Theme_OzonFBS = 0x7f0d010e;
	}
}
