/*
 * Runs a registration screen that reveals form sections step by step and checks input before
 * passing a JSON record to Registro. The user first types an 8-digit DNI and presses Continue.
 * continuar then asks Registro on a background thread whether that DNI belongs to staff. The flags
 * continuado, esPersonal and dniConsultado decide which sections actualizarBloques shows. mostrar
 * fills in the consent text, the village spinner and any saved data, first from the cached config
 * and again when a refreshed one arrives. enviar accepts input only after a check of the same DNI,
 * may verify a locador code off the UI thread, and always ends in encolar, which hands the record
 * to Registro.enviar and clears the form.
 */
package pe.lansario.siat

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import kotlin.concurrent.thread
import org.json.JSONObject

/**
 * RegistroActivity — formulario de registro. Según el DNI y el tipo de
 * persona muestra solo los bloques que corresponden y valida los campos
 * localmente. Los textos legales del consentimiento vienen de la
 * configuración de Registro.
 *
 * Enviar deja el registro en Registro para que se mande cuando haya
 * internet. Borrar pide el borrado de los datos del registro.
 */
class RegistroActivity : AppCompatActivity() {

    private lateinit var estado: TextView
    private lateinit var consent: TextView
    private lateinit var form: View
    private lateinit var dni: EditText
    private lateinit var btnDni: Button
    private lateinit var dniMsg: TextView
    // Contenedores para mostrar solo lo que corresponde a cada tipo de
    // persona.
    private lateinit var bloqueTrabajador: View
    private lateinit var bloqueCiudadano: View
    private lateinit var bloqueTipo: View
    private lateinit var bloqueNombres: View
    private lateinit var bloqueLocador: View
    private lateinit var tipoPersona: RadioGroup
    private lateinit var codigoLocador: EditText
    private lateinit var celularLocador: EditText
    private lateinit var areaLocador: EditText
    private lateinit var apoyoLocador: EditText
    private lateinit var bloqueJefe: View
    private lateinit var bloqueMiembro: View
    private lateinit var bloqueCantidades: View
    private lateinit var bloqueFinal: View
    private lateinit var apPaterno: EditText
    private lateinit var apMaterno: EditText
    private lateinit var nombres: EditText
    private lateinit var esJefe: RadioGroup
    private lateinit var celular: EditText
    private lateinit var caserio: Spinner
    private lateinit var caserioOtro: EditText
    private lateinit var miembros: EditText
    private lateinit var mayores: EditText
    private lateinit var ninos: EditText
    private lateinit var discapacidad: EditText
    private lateinit var jefeDni: EditText
    private lateinit var acepto: CheckBox
    private lateinit var error: TextView

    // Estado de la verificación del DNI hecha con Continuar.
    private var continuado = false    // ya se pulsó Continuar con un DNI válido
    private var esPersonal: Boolean? = null  // tri-estado: true/false/desconocido
    /**
     * Spinner labels in adapter order. After mostrar, index 0 is the placeholder and the last
     * entry is OTRO, so a spinner position indexes this list directly. Before the first mostrar it
     * is empty, so getOrNull gives null for every position.
     */
    private var opciones: List<String> = emptyList()
    private var dniConsultado = ""   // DNI ya consultado, para detectar cambios

    /**
     * The patterns are compiled once and reused on every submit. matches() must fit the whole
     * string, so these act as full-field formats.
     */
    companion object {
        private val ESPACIOS = Regex("\\s+")
        /**
         * Accepts exactly nine digits starting with 9. The input is stripped to digits before
         * matching, so "987 654 321" passes as 987654321.
         */
        private val CEL_LOCADOR = Regex("9\\d{8}")
        /**
         * The first character must be a letter, followed by 1 to 59 letters, spaces, dots,
         * apostrophes or hyphens, so a name is 2 to 60 characters long. "Li" passes; "A" and "O2"
         * fail.
         */
        private val NOMBRE = Regex("^\\p{L}[\\p{L} .'-]{1,59}$")
        private const val ELIJA = "Elija su caserío…"
        private const val OTRO = "Otro (escribir)"
    }

    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        // Every lateinit view is bound before any listener is attached or mostrar runs, because
        // those read the fields immediately.
        setContentView(R.layout.activity_registro)

        estado = findViewById(R.id.estado)
        consent = findViewById(R.id.consentimiento)
        form = findViewById(R.id.form)
        dni = findViewById(R.id.dni)
        btnDni = findViewById(R.id.btnDni)
        dniMsg = findViewById(R.id.dniMsg)
        bloqueTrabajador = findViewById(R.id.bloqueTrabajador)
        bloqueCiudadano = findViewById(R.id.bloqueCiudadano)
        bloqueTipo = findViewById(R.id.bloqueTipo)
        bloqueNombres = findViewById(R.id.bloqueNombres)
        bloqueLocador = findViewById(R.id.bloqueLocador)
        tipoPersona = findViewById(R.id.tipoPersona)
        codigoLocador = findViewById(R.id.codigoLocador)
        celularLocador = findViewById(R.id.celularLocador)
        areaLocador = findViewById(R.id.areaLocador)
        apoyoLocador = findViewById(R.id.apoyoLocador)
        bloqueJefe = findViewById(R.id.bloqueJefe)
        bloqueMiembro = findViewById(R.id.bloqueMiembro)
        bloqueCantidades = findViewById(R.id.bloqueCantidades)
        bloqueFinal = findViewById(R.id.bloqueFinal)
        apPaterno = findViewById(R.id.apPaterno)
        apMaterno = findViewById(R.id.apMaterno)
        nombres = findViewById(R.id.nombres)
        esJefe = findViewById(R.id.esJefe)
        celular = findViewById(R.id.celular)
        caserio = findViewById(R.id.caserio)
        caserioOtro = findViewById(R.id.caserioOtro)
        miembros = findViewById(R.id.miembros)
        mayores = findViewById(R.id.mayores)
        ninos = findViewById(R.id.ninos)
        discapacidad = findViewById(R.id.discapacidad)
        jefeDni = findViewById(R.id.jefeDni)
        acepto = findViewById(R.id.acepto)
        error = findViewById(R.id.error)

        btnDni.setOnClickListener { continuar() }
        findViewById<Button>(R.id.btnEnviar).setOnClickListener { enviar() }
        findViewById<Button>(R.id.btnCerrar).setOnClickListener { finish() }
        findViewById<Button>(R.id.btnBorrar).setOnClickListener { confirmarBorrado() }

        caserio.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(p: AdapterView<*>?, v: View?, pos: Int, id: Long) {
                // Only the OTRO entry shows the free-text village field. Any other position hides
                // it, and so does an unknown one, for which getOrNull returns null.
                caserioOtro.visibility =
                    if (opciones.getOrNull(pos) == OTRO) View.VISIBLE else View.GONE
            }
            override fun onNothingSelected(p: AdapterView<*>?) {}
        }

        // Los bloques visibles se recalculan al cambiar el tipo de persona,
        // si es jefe o la cantidad de miembros.
        esJefe.setOnCheckedChangeListener { _, _ -> actualizarBloques() }
        // Clearing the error here drops a stale message such as "indicate your type" as soon as
        // the user picks a type.
        tipoPersona.setOnCheckedChangeListener { _, _ -> error.text = ""; actualizarBloques() }
        miembros.addTextChangedListener(alCambiar { actualizarBloques() })
        // Si cambian el DNI después de Continuar, vuelven a verificar.
        dni.addTextChangedListener(alCambiar {
            // The comparison uses the trimmed text, so adding or removing surrounding spaces keeps
            // the verification. Changing any digit drops continuado and esPersonal, hides every
            // section, and forces Continue to be pressed again before enviar will accept the form.
            if (continuado && dni.text.toString().trim() != dniConsultado) {
                continuado = false; esPersonal = null
                dniMsg.text = ""; actualizarBloques()
            }
        })

        // The form is drawn from the cached config first, so the screen is usable without waiting
        // for the network.
        mostrar(Registro.config(this))
        // Trae la config fresca en segundo plano y repinta si llega.
        thread {
            val c = Registro.refreshConfig(this)
            // The isFinishing check skips repainting a closing activity. A second mostrar rebuilds
            // the spinner adapter and rewrites the prefilled fields.
            runOnUiThread { if (!isFinishing) mostrar(c) }
        }
    }

    /**
     * Only afterTextChanged calls f, so f sees the text in its final state after each edit.
     */
    private fun alCambiar(f: () -> Unit) = object : TextWatcher {
        override fun afterTextChanged(s: Editable?) { f() }
        override fun beforeTextChanged(s: CharSequence?, st: Int, c: Int, a: Int) {}
        override fun onTextChanged(s: CharSequence?, st: Int, b: Int, c: Int) {}
    }

    /** Muestra solo el bloque que corresponde a la persona. */
    private fun actualizarBloques() {
        // Example: continuado true, esPersonal null, Citizen and Head-of-household Yes checked,
        // miembros "3". Then trab is false and tipo, ciu and jefe are true. So Type, Names,
        // Citizen, Head, Quantities and Final are visible, while Worker, Locador and Member are
        // hidden. Before Continue every section stays hidden.
        val trab = continuado && esPersonal == true
        val tipo = continuado && !trab
        val loc = tipo && findViewById<RadioButton>(R.id.tipoLocador).isChecked
        val ciu = tipo && findViewById<RadioButton>(R.id.tipoCiudadano).isChecked
        val jefe = ciu && findViewById<RadioButton>(R.id.jefeSi).isChecked
        val miem = ciu && findViewById<RadioButton>(R.id.jefeNo).isChecked
        // Empty or non-numeric text counts as 0, so the quantities section stays hidden until a
        // valid number above 1 is typed.
        val m = miembros.text.toString().trim().toIntOrNull() ?: 0
        bloqueTrabajador.visibility = if (trab) View.VISIBLE else View.GONE
        bloqueTipo.visibility = if (tipo) View.VISIBLE else View.GONE
        bloqueNombres.visibility = if (ciu || loc) View.VISIBLE else View.GONE
        bloqueLocador.visibility = if (loc) View.VISIBLE else View.GONE
        bloqueCiudadano.visibility = if (ciu) View.VISIBLE else View.GONE
        bloqueJefe.visibility = if (jefe) View.VISIBLE else View.GONE
        bloqueMiembro.visibility = if (miem) View.VISIBLE else View.GONE
        // This shows only for m > 1, the same condition under which ciudadano validates and sends
        // the three counts.
        bloqueCantidades.visibility = if (jefe && m > 1) View.VISIBLE else View.GONE
        bloqueFinal.visibility = if (trab || loc || jefe || miem) View.VISIBLE else View.GONE
    }

    /** Verifica el DNI: si es personal muestra el bloque del trabajador, si no
     *  pide el tipo de persona. Sin internet no bloquea: también pide el tipo. */
    private fun continuar() {
        val d = dni.text.toString().trim()
        // matches needs the whole trimmed text to be exactly eight digits, so "1234567" or
        // "1234567a" stops here without a lookup.
        if (!d.matches(Regex("\\d{8}"))) { dniMsg.text = "Escriba su DNI de 8 dígitos."; return }
        dniMsg.text = "Verificando…"
        // Disabling the button prevents overlapping lookups. It is enabled again only in the
        // UI-thread callback.
        btnDni.isEnabled = false
        thread {
            val r = Registro.esPersonal(this, d)
            runOnUiThread {
                if (isFinishing) return@runOnUiThread
                btnDni.isEnabled = true
                // continuado becomes true even when r is null. An unknown result takes the
                // non-staff path, so the user must pick a type.
                continuado = true
                esPersonal = r
                dniConsultado = d
                // Only a null result shows a message, and true or false clears it. Which sections
                // appear is left to actualizarBloques.
                dniMsg.text = if (r == null)
                    "No se pudo verificar su DNI (sin internet). Complete los datos: si usted es personal del PEOT, el sistema lo identificará al enviarse." else ""
                actualizarBloques()
            }
        }
    }

    private fun mostrar(c: JSONObject) {
        // optBoolean returns false when "activo" is missing, so a config without it hides the
        // form.
        val activo = c.optBoolean("activo")
        consent.text = textoConsentimiento(c)
        form.visibility = if (activo) View.VISIBLE else View.GONE

        // Lista de caseríos; la última opción siempre es escribirlo.
        val lista = c.optJSONArray("caserios")?.let { a ->
            (0 until a.length()).map { a.getString(it) }
        } ?: emptyList()
        // OTRO is appended after the config villages, then the placeholder is prepended below.
        // Example: ["A","B"] gives spinner rows ELIJA, A, B, OTRO, and opciones matches that
        // order.
        opciones = lista + OTRO
        caserio.adapter = ArrayAdapter(
            this, android.R.layout.simple_spinner_dropdown_item, listOf(ELIJA) + opciones
        )
        opciones = listOf(ELIJA) + opciones

        // Precarga datos ya registrados para no pedírselos de nuevo.
        Registro.ultimo(this)?.let {
            // This serves as a fallback for records that only have a combined "apellidos". For
            // "Quispe  Mamani Rojas" it gives paternal "Quispe" and maternal "Mamani Rojas",
            // because blank pieces from double spaces are dropped.
            val partes = it.optString("apellidos").split(" ").filter { p -> p.isNotBlank() }
            apPaterno.setText(it.optString("apellido_paterno").ifEmpty { partes.firstOrNull() ?: "" })
            apMaterno.setText(it.optString("apellido_materno").ifEmpty {
                partes.drop(1).joinToString(" ")
            })
            nombres.setText(it.optString("nombres"))
            celular.setText(it.optString("celular"))
            // miembros is filled only when the key exists. The three counts use optInt, so a
            // missing count shows as "0".
            if (it.has("miembros")) miembros.setText(it.optInt("miembros").toString())
            mayores.setText(it.optInt("mayores").toString())
            ninos.setText(it.optInt("ninos").toString())
            discapacidad.setText(it.optInt("discapacidad").toString())

            // Checking these radio buttons fires their listeners. Because continuado is still
            // false, the sections stay hidden until Continue succeeds. The locador's phone is read
            // from the same "celular" key as the citizen's.
            if (it.optString("tipo") == "locador") {
                findViewById<RadioButton>(R.id.tipoLocador).isChecked = true
                celularLocador.setText(it.optString("celular"))
                areaLocador.setText(it.optString("area"))
                apoyoLocador.setText(it.optString("apoyo"))
            } else if (it.has("apellido_paterno") || it.has("apellidos")) {
                findViewById<RadioButton>(R.id.tipoCiudadano).isChecked = true
            }

            if (it.has("es_jefe")) {
                findViewById<RadioButton>(
                    if (it.optBoolean("es_jefe")) R.id.jefeSi else R.id.jefeNo
                ).isChecked = true
            } else if (it.optString("caserio").isNotEmpty()) {
                // Sin "es_jefe" pero con caserío: se toma como jefe.
                findViewById<RadioButton>(R.id.jefeSi).isChecked = true
            }
            val guardado = it.optString("caserio")
            // A position above 0 excludes both "not found" (-1) and the placeholder. Any other
            // non-empty saved name selects OTRO and goes into the free-text field.
            val enLista = opciones.indexOf(guardado)
            if (enLista > 0) caserio.setSelection(enLista)
            else if (guardado.isNotEmpty()) {
                caserio.setSelection(opciones.indexOf(OTRO))
                caserioOtro.setText(guardado)
            }
        }

        pintarEstado(activo)
    }

    private fun pintarEstado(activo: Boolean) {
        val ult4 = Registro.dniUlt4(this)
        // A non-empty DNI suffix alone also counts as registered, whatever the status reports.
        val registrada = Registro.estado(this) == Registro.Estado.REGISTRADO || ult4.isNotEmpty()
        // The branch order sets the priority. With status EN_COLA and suffix "1234", the queued
        // message wins over "Registrado", and an inactive config wins only when nothing is
        // registered.
        estado.text = when {
            !activo && !registrada -> "El registro aún no está habilitado. Usted recibe las alertas igual."
            Registro.estado(this) == Registro.Estado.EN_COLA -> "⏳ Su registro está guardado y se enviará en cuanto haya internet."
            Registro.estado(this) == Registro.Estado.NO_HABILITADO -> "⏳ Su registro se enviará cuando el sistema lo habilite."
            Registro.estado(this) == Registro.Estado.ERROR -> "✘ ${Registro.mensaje(this)}. Revise sus datos y vuelva a enviar."
            registrada -> "✔ Registrado (DNI ****$ult4). Puede actualizar sus datos o borrarlos."
            else -> "Empiece con su DNI. Usted recibe las alertas igual, aunque no se registre."
        }
        // El botón de borrar solo asoma cuando ya hay registro.
        findViewById<Button>(R.id.btnBorrar).visibility =
            if (registrada) View.VISIBLE else View.GONE
        findViewById<Button>(R.id.btnEnviar).text =
            if (registrada) "ACTUALIZAR MIS DATOS" else "REGISTRAR"
        // Ya registrado, volver a escribir el DNI es la forma de identificarse.
        if (registrada) dni.hint = "Vuelva a escribir su DNI para actualizar"
    }

    /**
     * optString returns "" for a missing key, and ifBlank turns both empty and whitespace-only
     * values into the placeholder.
     */
    private fun campo(c: JSONObject, k: String, def: String = "[pendiente]") =
        c.optString(k).ifBlank { def }

    private fun textoConsentimiento(c: JSONObject): String {
        // Los datos del encargado y de la ANPD se agregan solo si no están vacíos.
        val encargado = c.optString("encargado")
        // The line starts with a newline so it sits under the responsible-party line. When empty,
        // nothing is added and no blank line is left behind.
        val lineaEncargado = if (encargado.isBlank()) "" else "\nEncargado del tratamiento: $encargado."
        val anpd = c.optString("codigo_anpd")
        val lineaAnpd = if (anpd.isBlank()) "" else
            "\n\nBanco de datos inscrito ante la ANPD: $anpd."
        // trimIndent removes the common leading indentation and the first and last blank lines, so
        // only the literal layout of the paragraphs remains.
        return """
            INFORMACIÓN SOBRE SUS DATOS PERSONALES (Ley 29733)

            Responsable: ${campo(c, "titular")} (RUC ${campo(c, "ruc")}), ${campo(c, "domicilio")}.$lineaEncargado

            Para qué: ${campo(c, "finalidad")}

            Qué datos pedimos: su DNI, sus apellidos y nombres; si es jefe de familia, su caserío, su celular (opcional) y cuántas personas viven en su hogar (adultos mayores, niños pequeños y personas con discapacidad, solo la cantidad); si es miembro de la familia, el DNI del jefe de familia. Al personal del PEOT que figura en su lista solo se le pide el DNI, porque el Proyecto ya tiene sus datos laborales; al personal locador, su DNI, apellidos, nombres, celular, área y el apoyo que brinda.

            Con quién se comparten: ${campo(c, "destinatarios")}

            Cuánto tiempo: ${campo(c, "conservacion")}

            Sus derechos: puede acceder, corregir, borrar u oponerse al uso de sus datos escribiendo a ${campo(c, "correo")} o con el botón "Borrar mis datos" de esta app.$lineaAnpd

            Si no se registra, igual recibirá las alertas en este celular.
        """.trimIndent()
    }

    private fun enviar() {
        error.text = ""
        val d = dni.text.toString().trim()
        // This requires that Continue succeeded and that the current DNI is the one checked.
        // Otherwise the staff/non-staff result could belong to another person.
        if (!continuado || d != dniConsultado || !d.matches(Regex("\\d{8}")))
            return fail("Escriba su DNI y pulse CONTINUAR.")

        val o = JSONObject().put("dni", d)
        // Código de locador que falta verificar antes de encolar.
        var porVerificar: String? = null
        // When staff is confirmed, no type, name or household data is asked for. The record
        // carries only the DNI, after consent.
        if (esPersonal != true) {
            val esLocador = findViewById<RadioButton>(R.id.tipoLocador).isChecked
            val esCiudadano = findViewById<RadioButton>(R.id.tipoCiudadano).isChecked
            if (!esLocador && !esCiudadano) return fail("Indique si es ciudadano(a) o personal locador del PEOT.")

            // Whitespace runs are collapsed before matching, so "Ana   María" is checked and sent
            // as "Ana María".
            val n = limpio(nombres)
            val ap = limpio(apPaterno)
            val am = limpio(apMaterno)
            if (!NOMBRE.matches(ap)) return fail("Escriba su apellido paterno (solo letras).")
            if (!NOMBRE.matches(am)) return fail("Escriba su apellido materno (solo letras).")
            if (!NOMBRE.matches(n)) return fail("Escriba sus nombres (solo letras).")
            o.put("apellido_paterno", ap).put("apellido_materno", am).put("nombres", n)

            if (esLocador) {
                val codigo = codigoLocador.text.toString().trim().uppercase()
                // The code is upper-cased for sending. Only letters and digits count toward the
                // minimum of six, so "ab-12-c" (5) fails and "AB-123-C" (6) passes.
                val cel = celularLocador.text.toString().filter { it.isDigit() }
                val area = limpio(areaLocador)
                if (codigo.count { it.isLetterOrDigit() } < 6)
                    return fail("Escriba el código de registro que le entregó el PEOT.")
                if (!CEL_LOCADOR.matches(cel))
                    return fail("Escriba su celular de 9 dígitos (empieza con 9).")
                if (area.length < 2)
                    return fail("Indique el área en la que trabaja.")
                o.put("tipo", "locador").put("codigo", codigo).put("celular", cel).put("area", area)
                    .put("apoyo", limpio(apoyoLocador))
                porVerificar = codigo
            } else {
                // ciudadano adds its fields to o and returns the first error message, or null when
                // valid. A message stops the submission here.
                ciudadano(o, d)?.let { return fail(it) }
            }
        }

        if (!acepto.isChecked) return fail("Debe marcar la casilla de consentimiento.")
        // Only a locador has a code to check. Every other path goes straight to encolar once
        // consent is given.
        val codigo = porVerificar ?: return encolar(o)

        // Verifica el código antes de encolar. Si no se pudo verificar
        // (sin internet), se encola igual.
        val btnEnviar = findViewById<Button>(R.id.btnEnviar)
        // The button stays disabled while the code is checked, which blocks a second submit in the
        // meantime.
        btnEnviar.isEnabled = false
        error.text = "Verificando el código…"
        thread {
            val valido = Registro.codigoLocadorValido(this, codigo)
            runOnUiThread {
                if (isFinishing) return@runOnUiThread
                btnEnviar.isEnabled = true
                error.text = ""
                // Only an explicit false rejects the code. Both true and null (could not verify)
                // go on to encolar.
                if (valido == false)
                    return@runOnUiThread fail("El código de registro no es válido o ya venció. Pídalo en su área.")
                encolar(o)
            }
        }
    }

    /**
     * Checks run in order: role, then village, then member count, then the counts. Each failure
     * returns its message before anything more is added to o.
     */
    private fun ciudadano(o: JSONObject, d: String): String? {
        val jefeSi = findViewById<RadioButton>(R.id.jefeSi).isChecked
        val jefeNo = findViewById<RadioButton>(R.id.jefeNo).isChecked
        if (!jefeSi && !jefeNo) return "Indique si es el jefe de familia."

        if (jefeNo) {
            // No es jefe: basta con el DNI del jefe.
            val jd = jefeDni.text.toString().trim()
            if (!jd.matches(Regex("\\d{8}"))) return "Escriba el DNI del jefe de familia (8 dígitos)."
            // Someone who is not the head of household cannot name their own DNI as the head's.
            if (jd == d) return "El DNI del jefe de familia no puede ser el suyo."
            o.put("es_jefe", false).put("jefe_dni", jd)
            return null
        }

        val cel = celular.text.toString().trim()
        val caserioSel = opciones.getOrNull(caserio.selectedItemPosition)
        // With OTRO the typed name is used. With any other entry the label itself is used. Missing
        // values become "".
        val nombreCaserio = (if (caserioSel == OTRO) caserioOtro.text.toString().trim() else caserioSel).orEmpty()
        val m = miembros.text.toString().trim().toIntOrNull()
        if (caserioSel == null || caserioSel == ELIJA || nombreCaserio.isEmpty()) return "Elija su caserío."
        // Example: "31", "0" or "dos" are rejected, and any value from 1 to 30 passes.
        if (m == null || m !in 1..30) return "Indique cuántas personas viven en su hogar (1 a 30)."

        o.put("es_jefe", true).put("celular", cel).put("caserio", nombreCaserio).put("miembros", m)
        if (m > 1) {
            val cantidades = listOf(mayores, ninos, discapacidad)
            // A blank count becomes 0, while text that is not a number becomes -1 and fails. With
            // m = 4, "5" fails and "" passes as 0.
            if (cantidades.any { (cantidad(it) ?: -1) !in 0..m })
                return "Revise las cantidades: van de 0 hasta $m."
            o.put("mayores", cantidad(mayores))
                .put("ninos", cantidad(ninos))
                .put("discapacidad", cantidad(discapacidad))
        }
        return null
    }

    /**
     * Returns 0 for blank input and null for text that is not an integer.
     */
    private fun cantidad(text: EditText) = text.text.toString().trim()
        .ifEmpty { "0" }.toIntOrNull()

    private fun encolar(o: JSONObject) {
        // After this call the form is cleared and the screen closes once the user confirms. The
        // record is not kept here.
        Registro.enviar(this, o)
        // Clearing the DNI fires its watcher. Since "" differs from dniConsultado, continuado and
        // esPersonal reset and the sections hide again.
        dni.setText(""); jefeDni.setText(""); codigoLocador.setText(""); acepto.isChecked = false
        // Passing true means the "not enabled yet" message is never picked at this point.
        pintarEstado(true)
        AlertDialog.Builder(this)
            .setMessage("Gracias. Su registro se enviará en cuanto haya internet. Las alertas le llegan igual.")
            .setPositiveButton("OK") { _, _ -> finish() }
            .show()
    }

    private fun limpio(e: EditText) = e.text.toString().trim().replace(ESPACIOS, " ")
    /**
     * This returns Unit, which lets enviar write `return fail(...)` to show a message and leave in
     * a single step.
     */
    private fun fail(m: String) { error.text = m; return }

    /** Pide confirmación antes de pedir el borrado de los datos del registro. */
    private fun confirmarBorrado() {
        AlertDialog.Builder(this)
            .setTitle("Borrar mis datos")
            .setMessage("Se borrarán sus nombres, su DNI y los datos de su hogar del sistema. Seguirá recibiendo las alertas en este celular.")
            .setPositiveButton("Borrar") { _, _ ->
                Registro.borrar(this)
                // The follow-up dialog opens after Registro.borrar returns, and OK closes the
                // activity.
                AlertDialog.Builder(this)
                    .setMessage("Su pedido de borrado se enviará en cuanto haya internet.")
                    .setPositiveButton("OK") { _, _ -> finish() }
                    .show()
            }
            .setNegativeButton("Cancelar", null)
            .show()
    }

}
