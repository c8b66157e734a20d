/*
 * Shows the movements of one payment account in a list. The view model starts from the saved
 * state, or else from the arguments holding the payment method. Its loading flag is passed to the
 * listener as a loading message or a close. Its history list fills the adapter and toggles the
 * empty label.
 */
package paymenthistory

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.viewModels
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.databinding.FragmentPaymentHistoryBinding
import app.dialog.BaseMessageFragment
import app.model.AccountMovement
import app.payment.PaymentMethod
import com.priravik.base.R
import com.priravik.priravik.feature.payments.account.history.PaymentHistoryViewModel

/**
 * The movements on one payment account, newest as the server sends them.
 */
class PaymentHistoryFragment : BaseMessageFragment() {

    /**
     * The host that shows the loading message and closes it.
     */
    interface Listener {
        fun onMessage(text: String)
        fun onClose()
    }

    companion object {
        /**
         * The listener is only held in a field, so a recreated fragment has none. The payment
         * method travels in the arguments under "payment_method".
         */
        fun newInstance(listener: Listener?, paymentMethod: PaymentMethod?): PaymentHistoryFragment =
            PaymentHistoryFragment().apply {
                this.listener = listener
                arguments = Bundle().apply { putParcelable("payment_method", paymentMethod) }
            }
    }

    private var listener: Listener? = null
    private lateinit var binding: FragmentPaymentHistoryBinding
    // A plain fragment: its view model comes from the host's (injected) view-model factory.
    private val viewModel: PaymentHistoryViewModel by viewModels(factoryProducer = { requireActivity().defaultViewModelProviderFactory })
    private val adapter = MovementsAdapter()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = FragmentPaymentHistoryBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding.rvHistory.layoutManager = LinearLayoutManager(requireContext())
        binding.rvHistory.adapter = adapter
        // True shows the loading text; false or null calls onClose.
        viewModel.loadingLiveData.observe(viewLifecycleOwner) { loading ->
            if (loading == true) listener?.onMessage(getString(R.string.loadingData)) else listener?.onClose()
        }
        viewModel.historyLiveData.observe(viewLifecycleOwner) { list ->
            adapter.items = list.orEmpty()
            // The empty label shows for a null list as well as an empty one.
            binding.tvEmpty.visibility = if (list.isNullOrEmpty()) View.VISIBLE else View.GONE
        }
        // After recreation the saved bundle, written by saveState, is used instead of the
        // arguments.
        viewModel.init(savedInstanceState ?: arguments)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Lets the view model store what init reads back on recreation.
        viewModel.saveState(outState)
    }

    private class MovementsAdapter : RecyclerView.Adapter<MovementsAdapter.Holder>() {
        var items: List<AccountMovement> = emptyList()
            set(value) {
                field = value
                // Every row is rebound on each new list.
                notifyDataSetChanged()
            }

        class Holder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val description: TextView = itemView.findViewById(R.id.tvMovementDescription)
            val sum: TextView = itemView.findViewById(R.id.tvMovementSum)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
            Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_account_movement, parent, false))

        override fun onBindViewHolder(holder: Holder, position: Int) {
            val item = items[position]
            holder.description.text = item.description
            // Each sum shows one sign: a spending, or a sum that carries its own minus, is a debit.
            fun signed(sum: String) = (if (item.spending == true || sum.startsWith("-")) "−" else "+") + sum.removePrefix("-")
            // Sum and bonus sum are joined by " / ", and a null sum or a blank bonus is left out.
            // For example, sum "200" with bonus "30" and no spending gives "+200 / +30". Sum
            // "-150" gives "−150", as does "150" when spending is true. The minus shown is the
            // Unicode minus sign, not the hyphen.
            holder.sum.text = listOfNotNull(item.sum?.let(::signed), item.bonusSum?.takeIf { it.isNotBlank() }?.let(::signed)).joinToString(" / ")
        }

        override fun getItemCount(): Int = items.size
    }
}
