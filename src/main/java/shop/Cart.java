/*
 * A Product that also carries a note, a label and a list of product-quantity items. addItem always
 * appends a new item, so adding the same product twice gives two items.
 */
package shop;

import java.util.ArrayList;
import java.util.List;

public class Cart extends Product {

	/**
	 * 留言
	 */
	private String note;
	
	/**
	 * 自定义标签
	 */
	private String label;
	
	private List<CartItem> items = new ArrayList<CartItem>();

	public Cart(long id, int type, String name, int count)
	{
		super(id, type, name, count);
	}
	
	public void addItem(Product product, int quantity){
		items.add(new CartItem(product, quantity));
	}
	
	public void setNote(String note) {
		this.note = note;
	}

	public void setLabel(String label)
	{
		this.label = label;
	}
	
	public String getLabel()
	{
		return label;
	}

	public String getNote() {
		return note;
	}
	
	public List<CartItem> getItems()
	{
		// Returns the live list, so changes made by the caller alter this cart's items.
		return items;
	}

	public static class CartItem
	{
		public Product product;
		private int quantity;

		public CartItem(Product product, int quantity)
		{
			this.product = product;
			this.quantity = quantity;
		}
		
		public Product getProduct()
		{
			return product;
		}
		
		public int getQuantity()
		{
			return quantity;
		}
	}
	

}
