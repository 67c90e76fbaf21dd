/*
 * Builds an information screen with a titled navigation bar and three buttons. Each button opens
 * the same DetailedList fragment through MainActivity.performTransaction. Before opening it, the
 * button stores a tag, a bar title and INFO_THEME as that fragment's arguments.
 */
package pt.aldalor.talhodaesquina

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import pt.aldalor.talhodaesquina.lists.DetailedList
import pt.aldalor.talhodaesquina.main_menu.INFO_THEME

class Informacoes : Fragment() {
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.informacoes, container, false)
        // All three listeners share one Bundle and one DetailedList instance. Each click
        // overwrites the same three keys, so the list sees only the values from the latest click.
        val args = Bundle()
        val frag = DetailedList()

        // Throws NullPointerException if the fragment has no activity at this point.
        Utils.navigationBar(view, getString(R.string.infos_label), activity ?: throw NullPointerException())

        view.findViewById<View>(R.id.button0).setOnClickListener {
            args.putString("Tag", "SC")
            args.putString("NavbarTitle", "Steering Committee")
            args.putString("INFO_THEME", INFO_THEME)
            frag.arguments = args
            (activity as MainActivity).performTransaction(frag)

        }
        view.findViewById<View>(R.id.button1).setOnClickListener {
            args.putString("Tag", "PET")
            args.putString("NavbarTitle", "Planta exposição técnica")
            args.putString("INFO_THEME", INFO_THEME)
            frag.arguments = args
            (activity as MainActivity).performTransaction(frag)

        }
        view.findViewById<View>(R.id.button2).setOnClickListener {
            args.putString("Tag", "SEC")
            args.putString("NavbarTitle", "Secretariado")
            args.putString("INFO_THEME", INFO_THEME)
            frag.arguments = args
            (activity as MainActivity).performTransaction(frag)
        }
        return view
    }
}
