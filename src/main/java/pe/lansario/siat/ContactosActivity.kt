/*
 * Shows the stored emergency contacts as rows with call and remove buttons, and adds new ones
 * either from the phone's contact picker or through a typed dialog. The screen keeps no copy of
 * the list. Every change goes through ContactosEmergencia, and pintar then rebuilds all rows from
 * storage. Both add paths end in resultado, which shows any rejection message and then redraws.
 * The add buttons hide once the stored count reaches ContactosEmergencia.MAX.
 */
package pe.lansario.siat

import android.content.Intent
import android.os.Bundle
import android.provider.ContactsContract
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

/**
 * El usuario edita aquí su propia lista de contactos de emergencia (máx. 5).
 * Puede elegirlos de su agenda o escribirlos a mano; verlos, llamarlos y quitarlos también.
 */
class ContactosActivity : AppCompatActivity() {

    private lateinit var lista: LinearLayout
    private lateinit var btnAgenda: Button
    private lateinit var btnManual: Button

    // Selector de contacto del celular
    private val elegir = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { res ->
        val data = res.data ?: return@registerForActivityResult
        // A cancelled pick returns no data or no uri, and is ignored without showing anything or
        // redrawing.
        val uri = data.data ?: return@registerForActivityResult
        try {
            // The picker was opened on phone data rows, so the returned uri names one phone row,
            // and these two columns are read from it. Only the first row is used.
            val cur = contentResolver.query(
                uri,
                arrayOf(
                    ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                    ContactsContract.CommonDataKinds.Phone.NUMBER
                ),
                null, null, null
            ) ?: return@registerForActivityResult
            cur.use {
                if (it.moveToFirst()) {
                    val nombre = it.getString(0) ?: ""
                    val numero = it.getString(1) ?: ""
                    // A null name or number becomes an empty string. agregar then falls back to
                    // the number for the name, or rejects the number, and resultado redraws either
                    // way.
                    resultado(ContactosEmergencia.agregar(this, nombre, numero))
                }
            }
        } catch (_: Exception) {
            // Any exception from the query or cursor ends here, pointing the user to the typed
            // dialog.
            resultado("No se pudo leer el contacto. Escríbalo a mano.")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_contactos)

        // These lateinit fields must be assigned before pintar runs, because it reads all three.
        lista = findViewById(R.id.lista)
        btnAgenda = findViewById(R.id.btnAgenda)
        btnManual = findViewById(R.id.btnManual)

        btnAgenda.setOnClickListener {
            try {
                // If no app can handle the pick intent, launch throws and the typed dialog opens
                // instead.
                elegir.launch(Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI))
            } catch (_: Exception) { manual() }
        }
        btnManual.setOnClickListener { manual() }
        findViewById<Button>(R.id.btnCerrar).setOnClickListener { finish() }

        // This first draw fills the list from storage and sets the add buttons' visibility.
        pintar()
    }

    private fun pintar() {
        // Clearing first lets pintar be called after every change without duplicating rows.
        lista.removeAllViews()
        val todos = ContactosEmergencia.lista(this)

        // With no contacts, a single message row replaces the list.
        if (todos.isEmpty()) {
            lista.addView(TextView(this).apply {
                text = "Aún no tiene contactos de emergencia."
                textSize = 17f
                setPadding(0, 12, 0, 12)
            })
        }

        for (c in todos) {
            val fila = LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                setPadding(0, 10, 0, 10)
            }
            fila.addView(TextView(this).apply {
                text = "${c.nombre}\n${c.numero}"
                textSize = 18f
                setTextColor(getColor(R.color.tinta))
            }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))

            // Each button's click handler captures its own row's contact c, so it acts only on
            // that contact.
            fila.addView(Button(this).apply {
                text = "Llamar"
                Estilo.pildora(this, R.color.verde)
                setOnClickListener { ContactosEmergencia.llamar(this@ContactosActivity, c.numero) }
            })
            fila.addView(Button(this).apply {
                text = "Quitar"
                Estilo.pildora(this, R.color.claro, R.color.rojo)
                setOnClickListener {
                    AlertDialog.Builder(this@ContactosActivity)
                        .setMessage("¿Quitar a ${c.nombre} de sus contactos de emergencia?")
                        .setPositiveButton("Quitar") { _, _ ->
                            ContactosEmergencia.quitar(this@ContactosActivity, c.numero)
                            // The removal changed storage, so the rows are rebuilt. quitar matches
                            // by number, so every entry with that number goes.
                            pintar()
                        }
                        .setNegativeButton("Cancelar", null).show()
                }
            })
            lista.addView(fila)
        }

        // For example, with MAX 5 and 5 stored, both add buttons are hidden. After one removal,
        // the next pintar shows them again. agregar still enforces the limit on its own.
        val lleno = todos.size >= ContactosEmergencia.MAX
        btnAgenda.visibility = if (lleno) View.GONE else View.VISIBLE
        btnManual.visibility = if (lleno) View.GONE else View.VISIBLE
    }

    /** Para quien no puede elegir del celular: lo escribe a mano. */
    private fun manual() {
        val pad = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(48, 16, 48, 0)
        }
        val nombre = EditText(this).apply {
            hint = "Nombre (ej. Mamá, vecino Juan)"
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_WORDS
        }
        val numero = EditText(this).apply {
            hint = "Número (ej. 987654321)"
            inputType = InputType.TYPE_CLASS_PHONE
        }
        pad.addView(nombre); pad.addView(numero)
        // The fields are read only when Guardar is pressed, and all checking happens in agregar.
        // The dialog closes even when the input is rejected, and resultado then shows the reason.
        AlertDialog.Builder(this)
            .setTitle("Agregar contacto").setView(pad)
            .setPositiveButton("Guardar") { _, _ ->
                resultado(ContactosEmergencia.agregar(this, nombre.text.toString(), numero.text.toString()))
            }
            .setNegativeButton("Cancelar", null).show()
    }

    /** Muestra el error si hay, pero siempre refresca la lista. */
    private fun resultado(error: String?) {
        // A null result means the contact was saved, so no message is shown.
        if (error != null) {
            AlertDialog.Builder(this).setMessage(error).setPositiveButton("OK", null).show()
        }
        pintar()
    }
}
