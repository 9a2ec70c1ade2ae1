/*
 * Mutable holder for a product's id, type, name and count, read and written through plain getters
 * and setters; Cart extends it.
 */
package shop;

public class Product {

	/**
	 * 商品ID
	 */
	private long id;

	/**
	 * 商品类型
	 */
	private int type;

	/**
	 * 商品名字
	 */
	private String name;

	/**
	 * 商品数量
	 */
	private int count;

	/**
	 * No argument is checked; a null name or a negative count is stored as given.
	 */
	public Product(long id, int type, String name, int count)
	{
		super();
		this.id = id;
		this.type = type;
		this.name = name;
		this.count = count;
	}

	public String getName()
	{
		return name;
	}

	public int getType()
	{
		return type;
	}

	public int getCount()
	{
		return count;
	}

	public long getId()
	{
		return id;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public void setCount(int count)
	{
		this.count = count;
	}

	public void setId(long id)
	{
		this.id = id;
	}
}
