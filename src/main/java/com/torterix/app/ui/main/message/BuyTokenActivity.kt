/*
 * Shows the user's coin balance and a list of coin packages fetched from the server. A tapped row
 * calls buy, which asks the server to buy that package; when the answer carries a user, buy writes
 * that user's balance. The balance shown at start comes from User.current and is refreshed only
 * from a purchase answer. PackageAdapter holds a fixed list, and its click callback is the only
 * link back to buy.
 */
package com.torterix.app.ui.main.message

import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.torterix.app.databinding.ActivityBuyTokenBinding
import com.torterix.app.databinding.ItemPackageBinding
import com.torterix.app.model.auth.User
import com.torterix.app.model.message.CoinPackage
import com.torterix.app.tools.alertError
import com.torterix.app.tools.alertSuccess
import com.torterix.app.ui.auth.AuthViewModel
import com.torterix.app.ui.base.LoadingActivity

/**
 * The coin shop: the balance and the coin packages; a tap buys that package.
 */
class BuyTokenActivity : LoadingActivity() {
    lateinit var binding: ActivityBuyTokenBinding
    val viewModel = AuthViewModel()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityBuyTokenBinding.inflate(layoutInflater)
        setContentView(binding.root)
        viewModel.setup(this)
        binding.back.setOnClickListener { onBackPressed() }
        // Without a user or a coin count the balance reads 0.
        binding.coin.text = "${User.current?.coins ?: 0}"
        binding.recyclerView.layoutManager = LinearLayoutManager(this)
        viewModel.listPackages {
            // The adapter is set only once packages arrive; a null answer shows an empty list.
            binding.recyclerView.adapter = PackageAdapter(it ?: listOf()) { p -> buy(p) }
        }
    }

    // The billing stand-in answers unpaid, which shows here as an error.
    fun buy(coinPackage: CoinPackage) {
        // A package without an id can't be bought, so the tap does nothing.
        val id = coinPackage._id ?: return
        showLoading()
        viewModel.buyPackage(id, { user ->
            hideLoading()
            // A null user ends with the loader hidden and no message shown.
            if (user != null) {
                binding.coin.text = "${user.coins ?: 0}"
                alertSuccess(this, "Jeton satın alındı")
            }
        }, { message ->
            hideLoading()
            alertError(this, message)
        })
    }
}

/**
 * Binds each package to a row showing its coin count and price, and on a tap calls onClick with
 * that package.
 */
private class PackageAdapter(
    val list: List<CoinPackage>,
    val onClick: (CoinPackage) -> Unit
) : RecyclerView.Adapter<PackageAdapter.Holder>() {
    class Holder(val binding: ItemPackageBinding) : RecyclerView.ViewHolder(binding.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(ItemPackageBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val p = list[position]
        /**
         * A package of 50 coins reads "50 Jeton".
         */
        holder.binding.coins.text = "${p.coins} Jeton"
        holder.binding.price.text = p.price
        /**
         * Set on every bind, so a recycled row always buys the package now shown in it.
         */
        holder.itemView.setOnClickListener { onClick(p) }
    }

    override fun getItemCount() = list.size
}
