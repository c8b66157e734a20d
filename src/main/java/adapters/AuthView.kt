package adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.databinding.PaymentMethodItemBinding
import app.payment.PaymentMethod
import com.priravik.base.R

/**
 * The payment methods list of the payment sheet. A tap chooses the method; a Kaspro wallet that is
 * not active yet, and the sheet's own "LocalRegisterKaspro" row, ask to register instead; the sheet's
 * "LocalAddCard" row binds a card; a method with an account shows an "account" action. A row whose
 * code is loading (card binding under way) shows progress and takes no tap.
 */
class AuthView(
    private val context: Context,
    private val listener: Listener,
    items: List<PaymentMethod>?,
) : RecyclerView.Adapter<AuthView.Holder>() {

    interface Listener {
        fun onPaymentAccountRequested(method: PaymentMethod)
        fun onPaymentMethodChosen(method: PaymentMethod)
        fun onKasproRegisterClick()
        fun onCardBindingCancelled()
    }

    class Holder(val binding: PaymentMethodItemBinding) : RecyclerView.ViewHolder(binding.root)

    private val methods = ArrayList<PaymentMethod>(items.orEmpty())
    private var selected: PaymentMethod? = null
    private var singleSelection = false
    private val loadingCodes = HashSet<String>()

    fun setSingleSelection(single: Boolean) {
        singleSelection = single
        notifyDataSetChanged()
    }

    fun setItems(items: List<PaymentMethod>?, selectedMethod: PaymentMethod?) {
        methods.clear()
        methods.addAll(items.orEmpty())
        selected = selectedMethod
        notifyDataSetChanged()
    }

    /** [ready] false: the code's binding is under way, and its row loads. */
    fun setLoadingState(code: String, ready: Boolean) {
        val changed = if (!ready) loadingCodes.add(code) else loadingCodes.remove(code)
        if (changed) notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
        Holder(PaymentMethodItemBinding.inflate(LayoutInflater.from(context), parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val method = methods[position]
        val loading = loadingCodes.contains(method.code)
        val isSelected = if (singleSelection) isSameMethod(method, selected) else method.isSelected
        with(holder.binding) {
            title.text = when (method.type) {
                ADD_CARD -> context.getString(R.string.create_bind_card)
                REGISTER_KASPRO -> context.getString(R.string.WalletNeedConnectTitle)
                else -> method.title ?: method.name
            }
            subtitle.text = method.cardNumber() ?: method.subtitle
            subtitle.visibility = if (subtitle.text.isNullOrBlank()) View.GONE else View.VISIBLE
            check.visibility = if (isSelected) View.VISIBLE else View.INVISIBLE
            progress.visibility = if (loading) View.VISIBLE else View.GONE
            account.visibility = if (method.account != null && !loading) View.VISIBLE else View.GONE
            account.setOnClickListener { listener.onPaymentAccountRequested(method) }
            root.isEnabled = method.enabled != false && !method.isBlocked
            root.alpha = if (root.isEnabled) 1f else 0.5f
            root.setOnClickListener {
                when {
                    loading || !root.isEnabled -> Unit
                    method.type == ADD_CARD -> listener.onCardBindingCancelled()
                    method.type == REGISTER_KASPRO -> listener.onKasproRegisterClick()
                    method.code.equals(KASPRO, ignoreCase = true) && !method.isActive -> listener.onKasproRegisterClick()
                    else -> listener.onPaymentMethodChosen(method)
                }
            }
        }
    }

    override fun getItemCount(): Int = methods.size

    // The type tells Cash (id 0) from the sheet's own rows, which have id 0 too.
    private fun isSameMethod(a: PaymentMethod, b: PaymentMethod?): Boolean =
        b != null && a.id == b.id && a.paymentId == b.paymentId && a.type == b.type

    companion object {
        private const val KASPRO = "Kaspro"
        private const val ADD_CARD = "LocalAddCard"
        private const val REGISTER_KASPRO = "LocalRegisterKaspro"
    }
}
