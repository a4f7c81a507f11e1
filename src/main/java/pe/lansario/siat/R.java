package pe.lansario.siat;

public final class R {
	private R() {}
	public static final class color {
		private color() {}
		public static int azul = 0x7f05001d;
		public static int claro = 0x7f05002c;
		public static int fondo = 0x7f05003e;
		public static int guinda = 0x7f050041;
		public static int ic_launcher_fondo = 0x7f050044;
		public static int linea = 0x7f050045;
		public static int naranja = 0x7f050052;
		public static int naranja_txt = 0x7f050053;
		public static int navy = 0x7f050054;
		public static int rojo = 0x7f050061;
		public static int tinta = 0x7f05006c;
		public static int tinta2 = 0x7f05006d;
		public static int verde = 0x7f050070;
		public static int verde_osc = 0x7f050071;

	}
	public static final class drawable {
		private drawable() {}
		public static int bg_boton_alerta = 0x7f07004f;
		public static int bg_card = 0x7f070050;
		public static int bg_input = 0x7f070051;
		public static int bg_pill = 0x7f070052;
		public static int ic_guide_arrow = 0x7f070079;
		public static int ic_launcher_fg = 0x7f07007a;
		public static int ic_my_location = 0x7f07007f;
		public static int ic_warning = 0x7f070080;
		public static int ic_zona_segura = 0x7f070081;
		public static int logo_peot = 0x7f070082;

	}
	public static final class id {
		private id() {}
		public static int acepto = 0x7f080027;
		public static int apMaterno = 0x7f080040;
		public static int apPaterno = 0x7f080041;
		public static int apoyoLocador = 0x7f080042;
		public static int areaLocador = 0x7f080043;
		public static int arrow = 0x7f080044;
		public static int banner = 0x7f080047;
		public static int bloqueCantidades = 0x7f08004a;
		public static int bloqueCiudadano = 0x7f08004b;
		public static int bloqueFinal = 0x7f08004c;
		public static int bloqueJefe = 0x7f08004d;
		public static int bloqueLocador = 0x7f08004e;
		public static int bloqueMiembro = 0x7f08004f;
		public static int bloqueNombres = 0x7f080050;
		public static int bloqueTipo = 0x7f080051;
		public static int bloqueTrabajador = 0x7f080052;
		public static int body = 0x7f080053;
		public static int btnAgenda = 0x7f080055;
		public static int btnAyuda = 0x7f080056;
		public static int btnBorrar = 0x7f080057;
		public static int btnCerrar = 0x7f080058;
		public static int btnClose = 0x7f080059;
		public static int btnContactos = 0x7f08005a;
		public static int btnDni = 0x7f08005b;
		public static int btnEnviar = 0x7f08005c;
		public static int btnGuide = 0x7f08005d;
		public static int btnManual = 0x7f08005e;
		public static int btnOk = 0x7f08005f;
		public static int btnRegistro = 0x7f080060;
		public static int btnRoute = 0x7f080061;
		public static int btnRuta = 0x7f080062;
		public static int btnSalvo = 0x7f080063;
		public static int btnSetup = 0x7f080064;
		public static int canalEstado = 0x7f08006b;
		public static int caserio = 0x7f08006c;
		public static int caserioOtro = 0x7f08006d;
		public static int celular = 0x7f08006e;
		public static int celularLocador = 0x7f08006f;
		public static int codigoLocador = 0x7f080074;
		public static int consentimiento = 0x7f080076;
		public static int definition = 0x7f08007e;
		public static int direction = 0x7f080080;
		public static int discapacidad = 0x7f080082;
		public static int distance = 0x7f080083;
		public static int dni = 0x7f080084;
		public static int dniMsg = 0x7f080085;
		public static int emitida = 0x7f080088;
		public static int error = 0x7f08008a;
		public static int esJefe = 0x7f08008b;
		public static int estado = 0x7f08008c;
		public static int form = 0x7f080090;
		public static int guideMap = 0x7f080093;
		public static int icon = 0x7f080097;
		public static int jefeDni = 0x7f08009e;
		public static int jefeNo = 0x7f08009f;
		public static int jefeSi = 0x7f0800a0;
		public static int lista = 0x7f0800a6;
		public static int map = 0x7f0800a7;
		public static int mapNote = 0x7f0800a8;
		public static int mapStatus = 0x7f0800a9;
		public static int mayores = 0x7f0800aa;
		public static int miembros = 0x7f0800ad;
		public static int nearest = 0x7f0800af;
		public static int nearestMain = 0x7f0800b0;
		public static int ninos = 0x7f0800b2;
		public static int nombres = 0x7f0800b3;
		public static int options = 0x7f0800bb;
		public static int orderedBy = 0x7f0800bc;
		public static int permStatus = 0x7f0800be;
		public static int respuestas = 0x7f0800c3;
		public static int risk = 0x7f0800c6;
		public static int root = 0x7f0800c7;
		public static int status = 0x7f0800e2;
		public static int testAmarilla = 0x7f0800f5;
		public static int testBlanca = 0x7f0800f6;
		public static int testBotones = 0x7f0800f7;
		public static int testRoja = 0x7f0800f8;
		public static int testRow = 0x7f0800f9;
		public static int tipoCiudadano = 0x7f0800ff;
		public static int tipoLocador = 0x7f080100;
		public static int tipoPersona = 0x7f080101;
		public static int title = 0x7f080102;
		public static int versionInfo = 0x7f08010b;
		public static int zoneName = 0x7f080115;

	}
	public static final class layout {
		private layout() {}
		public static int activity_alert = 0x7f0b001c;
		public static int activity_contactos = 0x7f0b001d;
		public static int activity_guide = 0x7f0b001e;
		public static int activity_main = 0x7f0b001f;
		public static int activity_registro = 0x7f0b0020;
		public static int view_cabecera = 0x7f0b002f;

	}
	public static final class mipmap {
		private mipmap() {}
		public static int ic_launcher = 0x7f0c0000;

	}
	public static final class raw {
		private raw() {}
		public static int sirena_amarilla = 0x7f0d0001;
		public static int sirena_blanca = 0x7f0d0002;
		public static int sirena_roja = 0x7f0d0003;
		public static int tono_fin = 0x7f0d0004;

	}
	public static final class string {
		private string() {}
		public static int app_name = 0x7f0e001e;
		public static int gcm_defaultSenderId = 0x7f0e0055;
		public static int google_api_key = 0x7f0e0056;
		public static int google_app_id = 0x7f0e0057;
		public static int google_crash_reporting_api_key = 0x7f0e0058;
		public static int google_storage_bucket = 0x7f0e0059;
		public static int project_id = 0x7f0e0062;

	}
	public static final class style {
		private style() {}
		public static int Btn = 0x7f0f00a1;
		public static int Btn_Claro = 0x7f0f00a2;
		public static int Btn_Gris = 0x7f0f00a3;
		public static int Btn_Naranja = 0x7f0f00a4;
		public static int Btn_Rojo = 0x7f0f00a5;
		public static int Btn_Verde = 0x7f0f00a6;
		public static int RegInput = 0x7f0f00b1;
		public static int RegLabel = 0x7f0f00b2;
		public static int RegSub = 0x7f0f00b3;
		public static int Tarjeta = 0x7f0f00c5;
		public static int Theme_Siat = 0x7f0f0114;
		public static int Theme_Siat_Alert = 0x7f0f0115;
		public static int TituloTarjeta = 0x7f0f011f;

	}
	public static final class xml {
		private xml() {}
		public static int file_paths = 0x7f110000;

	}
}
